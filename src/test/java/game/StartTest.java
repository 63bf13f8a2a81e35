package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norvovia.android.NorvoviaActivity;

/** Job 1: the phone activity starts, loads and reaches the title screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void phoneReachesTitle() {
		Launcher.start(NorvoviaActivity.class);
		assertEquals(17, Billing.currentState);
		assertNotNull(Game.deck);
		Launcher.stop();
	}
}

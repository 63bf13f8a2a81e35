package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norvovia.ouya.NorvoviaOuya;

/** Job 1 on the console: the activity starts behind the store's demo lock and reaches the title screen. */
@RunWith(RobolectricTestRunner.class)
public class ConsoleStartTest {
	@Test
	public void consoleReachesTitle() {
		Launcher.start(NorvoviaOuya.class);
		assertEquals(17, Billing.currentState);
		assertTrue(Renderer.hasOverlay);
		Launcher.stop();
	}
}

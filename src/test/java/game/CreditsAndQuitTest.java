/*
 * Drives the phone activity from the options screen into the credits and checks that they roll, by
 * comparing Billing.scrollOffset before and after 60 drawn frames. It then goes back to the menu
 * with BACK and picks QUIT GAME.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norvovia.android.NorvoviaActivity;

/** Job 18: the credits roll from the options, and QUIT GAME finishes the activity. */
@RunWith(RobolectricTestRunner.class)
public class CreditsAndQuitTest {
	@Test
	public void creditsRollAndQuitFinishes() {
		Launcher.start(NorvoviaActivity.class);
		Launcher.run("tap:160,120 wait:20 tap:60,137 wait:5 tap:270,191 wait:20 key:DPAD_UP key:DPAD_UP key:BUTTON_A wait:20", false);
		assertEquals(25, Billing.currentState);
		float start = Billing.scrollOffset;
		Launcher.frames(60);
		// The offset only has to fall, not reach a set value. The credits scroll toward lower
		// offsets.
		assertTrue(Billing.scrollOffset < start);
		Launcher.run("key:BACK wait:20", false);
		assertEquals(1, Billing.currentState);
		Launcher.run("tap:60,187 wait:5 tap:270,191 wait:40", false);
		assertTrue(Launcher.activity.isFinishing());
		Launcher.stop();
	}
}

/*
 * Plays into a fight with one scripted key string, then opens the pause menu and steps down into
 * its command-list screens and back, checking the state number after each step: 0 in the fight, 13
 * paused, then 9 and 10 deeper in, 13 after two B presses and 0 after one more.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norvovia.ouya.NorvoviaOuya;

/** Job 15: the pause menu in a fight, its command lists, and back to the fight. */
@RunWith(RobolectricTestRunner.class)
public class PauseMenuTest {
	/**
	 * Each BUTTON_A with its wait confirms one screen, and the closing wait:300 gives the fight
	 * time to begin before the state is checked.
	 */
	static final String FIGHT = "wait:5 key:BUTTON_A wait:20 key:DPAD_DOWN key:DPAD_DOWN key:BUTTON_A wait:20 key:DPAD_DOWN key:BUTTON_A wait:30"
			+ " key:BUTTON_A wait:30 key:BUTTON_A wait:30 key:BUTTON_A wait:30 key:BUTTON_A wait:30 key:BUTTON_A wait:30 key:BUTTON_A wait:30 key:BUTTON_A wait:30 wait:300";

	@Test
	public void pauseShowsCommandListsAndResumes() {
		Launcher.start(NorvoviaOuya.class);
		Launcher.run(FIGHT, false);
		assertEquals(0, Billing.currentState);
		Launcher.run("key:MENU wait:40", false);
		assertEquals(13, Billing.currentState);
		Launcher.run("key:DPAD_DOWN key:DPAD_DOWN key:BUTTON_A wait:40", false);
		assertEquals(9, Billing.currentState);
		Launcher.run("key:DPAD_DOWN wait:5 key:BUTTON_A wait:40", false);
		assertEquals(10, Billing.currentState);
		assertEquals("EFE", Billing.activeMenu.header.display);
		Launcher.run("key:BUTTON_B wait:40 key:BUTTON_B wait:40", false);
		assertEquals(13, Billing.currentState);
		Launcher.run("key:BUTTON_B wait:40", false);
		assertEquals(0, Billing.currentState);
		Launcher.stop();
	}
}

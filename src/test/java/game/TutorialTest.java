package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norvovia.ouya.NorvoviaOuya;

/** Job 7: a tutorial lesson runs from the main menu and, once done, leads to the TUTORIALS list. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
	@Test
	public void lessonRunsAndReturnsToTheList() {
		Launcher.start(NorvoviaOuya.class);
		Launcher.run("wait:5 key:BUTTON_A wait:20 key:BUTTON_A wait:40", false);
		assertEquals(0, Billing.currentState);
		assertEquals(512, Game.player.buttonState);
		Launcher.run("key:DPAD_RIGHT:200 wait:240 key:BUTTON_A wait:60", false);
		assertEquals(19, Billing.currentState);
		Launcher.stop();
	}
}

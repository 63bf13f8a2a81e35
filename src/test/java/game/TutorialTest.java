package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norvovia.ouya.NorvoviaOuya;

/** Job 7: lesson 1 runs from the main menu and, once done, leads to the TUTORIALS list, where lesson 6 runs to its end too. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
	@Test
	public void lessonRunsAndReturnsToTheList() {
		Launcher.start(NorvoviaOuya.class);
		Launcher.run("wait:5 key:BUTTON_A wait:20 key:BUTTON_A wait:40", false);
		assertEquals(0, Billing.currentState);
		assertEquals(512, Game.player.buttonState);
		Launcher.run("key:DPAD_RIGHT:200 wait:60 key:BUTTON_X wait:30 key:BUTTON_A wait:30 key:BUTTON_Y wait:400", false);
		assertEquals(19, Billing.currentState);
		Launcher.run("wait:60 key:DPAD_DOWN key:DPAD_DOWN key:DPAD_DOWN key:DPAD_DOWN key:DPAD_DOWN key:BUTTON_A wait:140 key:DPAD_RIGHT:30 wait:30 key:BUTTON_R1 wait:30 key:BUTTON_R1 wait:400", false);
		assertEquals(19, Billing.currentState);
		assertEquals(1 | 1 << 5, Game.player.tutorialsDone);
		Launcher.stop();
	}
}

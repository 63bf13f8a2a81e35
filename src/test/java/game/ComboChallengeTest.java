/*
 * Drives the game from the title with scripted key presses. It checks that the combo challenge's
 * record path passes COMBO OPTIONS (screen 8) and settles on screen 0 with buttonState 24576.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norvovia.ouya.NorvoviaOuya;

/** Job 9: the combo challenge's record path goes through fighter select and COMBO OPTIONS into combo mode. */
@RunWith(RobolectricTestRunner.class)
public class ComboChallengeTest {
	@Test
	public void recordACombo() {
		Launcher.start(NorvoviaOuya.class);
		Launcher.run("wait:5 key:BUTTON_A wait:20 key:DPAD_DOWN wait:5 key:BUTTON_A wait:30 key:DPAD_DOWN wait:5 key:DPAD_DOWN wait:5 key:BUTTON_A wait:30", false);
		assertEquals(20, Billing.currentState);
		Launcher.run("key:DPAD_DOWN wait:5", false);
		boolean comboOptions = false;
		// Presses confirm up to eight times until screen 0 shows; the |= keeps comboOptions true
		// once screen 8 was seen.
		for (int i = 0; i < 8 && Billing.currentState != 0; i++) {
			Launcher.run("key:BUTTON_A wait:30", false);
			comboOptions |= Billing.currentState == 8;
		}
		assertTrue(comboOptions);
		// After 100 more frames the game must still be on screen 0.
		Launcher.frames(100);
		assertEquals(0, Billing.currentState);
		assertEquals(24576, Game.player.buttonState);
		Launcher.stop();
	}
}

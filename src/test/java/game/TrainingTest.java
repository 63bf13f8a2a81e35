/*
 * Opens training from the menu and starts practice, then saves the fight's state with L2 and A. It
 * walks fighter 0 away and loads with L2 and X to show that the position returns to the saved one.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norvovia.ouya.NorvoviaOuya;

/** Job 6: training starts from its options, and practice mode saves and loads the fight's state. */
@RunWith(RobolectricTestRunner.class)
public class TrainingTest {
	@Test
	public void practiceSavesAndLoadsState() {
		Launcher.start(NorvoviaOuya.class);
		Launcher.run("wait:5 key:BUTTON_A wait:20 key:DPAD_DOWN key:DPAD_DOWN key:DPAD_DOWN key:DPAD_DOWN key:BUTTON_A wait:20", false);
		assertEquals(8, Billing.currentState);
		Launcher.run("key:BUTTON_A wait:30", false);
		assertEquals(0, Billing.currentState);
		assertEquals(32, Game.player.buttonState);
		Launcher.run("key:BUTTON_L2 wait:5", false);
		assertTrue(Game.pauseRequested);
		Launcher.run("key:BUTTON_A wait:5", false);
		// A non-zero saveBuffer position shows that the save wrote something.
		assertTrue(Game.saveBuffer.position > 0);
		float saved = Game.players[0].actors[0].posX;
		Launcher.run("key:DPAD_RIGHT:30", false);
		// Thirty frames of walking must move the fighter, or the restore below would prove
		// nothing.
		assertNotEquals(saved, Game.players[0].actors[0].posX, 0f);
		Launcher.run("key:BUTTON_L2 wait:5 key:BUTTON_X wait:5", false);
		assertEquals(saved, Game.players[0].actors[0].posX, 0f);
		Launcher.stop();
	}
}

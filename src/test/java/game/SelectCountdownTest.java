package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norvovia.ouya.NorvoviaOuya;

/** Job 3: in arcade the select countdown runs out and confirms for the player, an unlocked fighter in place of a locked one. */
@RunWith(RobolectricTestRunner.class)
public class SelectCountdownTest {
	@Test
	public void countdownPicksForThePlayer() {
		Launcher.start(NorvoviaOuya.class);
		Launcher.run("wait:5 key:BUTTON_A wait:20 key:DPAD_DOWN key:BUTTON_A wait:20 key:BUTTON_A wait:30", false);
		assertEquals(-1, Billing.fighterSlots[0]);
		Launcher.run("wait:900 key:DPAD_DOWN wait:5", false);
		assertEquals(0, Billing.fighterSlots[0]);
		assertEquals(false, Billing.isCharacterUnlocked(Game.player.chosenSlots[0]));
		Launcher.run("wait:1800", false);
		assertEquals(2, Billing.currentState);
		assertEquals(1, Billing.fighterSlots[0]);
		assertTrue(Billing.isCharacterUnlocked(Game.player.chosenSlots[0]));
		Launcher.stop();
	}
}

package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.archive.PackedBlock;
import norvovia.ouya.NorvoviaOuya;

/** Job 9: START CHALLENGE lists the picked fighter's bundled combo, a wrong first move fails it, the combo's moves complete it. */
@RunWith(RobolectricTestRunner.class)
public class BundledComboTest {
	/** Waits until the challenge is ready for the player's first move. */
	static void untilReady() {
		for (int i = 0; i < 100 && Game.player.tutorialStep != 1; i++) {
			Launcher.frames(5);
		}
		assertEquals(1, Game.player.tutorialStep);
	}

	@Test
	public void practiseABundledCombo() {
		Launcher.start(NorvoviaOuya.class);
		Launcher.run("wait:5 key:BUTTON_A wait:40 key:DPAD_DOWN wait:5 key:BUTTON_A wait:60 key:DPAD_DOWN wait:5 key:DPAD_DOWN wait:5 key:BUTTON_A wait:60"
				+ " key:BUTTON_A wait:60 key:BUTTON_A wait:120", false);
		assertEquals(28, Billing.currentState);
		assertEquals(1, Billing.replays.size());
		PackedBlock combo = (PackedBlock) Billing.replays.get(0);
		assertEquals(3, combo.ySize);
		Launcher.run("key:BUTTON_A wait:30", false);
		assertEquals(0, Billing.currentState);

		// The combo starts with SL: BS is the wrong move.
		untilReady();
		Launcher.run("key:BUTTON_A:1 wait:5", false);
		assertEquals("&1WRONG MOVE!\r&4TRY AGAIN!", Layout.banner);

		// Three SL, each as the one before ends, make the combo's three hits. A hit shows a spark
		// (an fx script) for some frames.
		untilReady();
		Launcher.run("key:BUTTON_X:1 wait:5", false);
		int sparks = 0;
		for (Node effect : Game.spriteSlots) {
			sparks += effect != null && effect.text != null && effect.fontStyle >= 1024 ? 1 : 0;
		}
		assertEquals(1, sparks);
		Launcher.run("wait:16 key:BUTTON_X:1 wait:21 key:BUTTON_X:1 wait:40", false);
		assertEquals(4, Game.player.tutorialStep);
		assertTrue(Game.player.lobbyNames.contains(combo.stamp + ";"));
		Launcher.stop();
	}
}

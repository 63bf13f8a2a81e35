package game;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.archive.PackedBlock;
import app.client.GameClient;

/**
 * Job 12: a recorded fight plays back with the control mode each side picked (NORMAL MODE, 6), not the one the
 * watching session has (0, as at start): X pressed while walking forward, which beginner mode turns into another
 * move, hits as it did live.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplayControlModeTest {
	@Test
	public void watchedFightKeepsEachSidesControlMode() {
		KnockOutTest.twoPlayersFight();
		Launcher.run("key:DPAD_RIGHT:40", false);
		int[][] presses = { { KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT }, { KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X },
				{ KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X }, { KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT } };
		for (int[] press : presses) {
			Launcher.activity.dispatchKeyEvent(new KeyEvent(0, 0, press[0], press[1], 0, 0, 0, 0));
			Launcher.frames(3);
		}
		Launcher.frames(60);
		float live = Game.players[1].fadeAlpha;
		assertEquals(95f, live, 0f);
		Billing.addReplay(GameClient.replay, false);
		Game.players[0].mode = 0;
		Game.players[1].mode = 0;
		// What the fight log's WATCH calls for a saved fight
		Billing.startReplay(28, (PackedBlock) Billing.replays.firstElement());
		Launcher.frames(600);
		assertEquals(4096, Game.player.buttonState);
		assertEquals(live, Game.players[1].fadeAlpha, 0f);
		Launcher.stop();
	}
}

package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import java.io.File;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.GameServer;

/**
 * Job 12: a finished two-player match is saved to the fight log; one good enough to share (a counter hit by the winner,
 * a round won at full health, three rounds) is offered for upload and uploaded; it is listed in the fight log and played back.
 */
@RunWith(RobolectricTestRunner.class)
public class FightLogTest {
	@Test
	public void finishedMatchIsSavedListedAndWatched() throws Exception {
		GameServer server = GameServer.start(0, 0);
		System.setProperty("web", server.webUrl());
		System.setProperty("lobby", String.valueOf(server.udpPort()));
		KnockOutTest.twoPlayersFight();
		// Round 1: both attack in the same frame (each is hit while attacking: a counter hit each), then player 1
		// knocks out; player 2 takes round 2; player 1 takes round 3 at full health. Grade 51 + 51 + 12.
		Launcher.run("key:DPAD_RIGHT:50", false);
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			Launcher.activity.dispatchKeyEvent(new KeyEvent(0, 0, action, KeyEvent.KEYCODE_BUTTON_Y, 0, 0, 7, 0));
			Launcher.activity.dispatchKeyEvent(new KeyEvent(0, 0, action, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 0, 0));
			Launcher.frames(2);
		}
		Launcher.frames(40);
		KnockOutTest.kickUntilKnockOut();
		Launcher.run("wait:400 key:DPAD_RIGHT:50", false);
		Game.players[0].fadeAlpha = 3;
		for (int i = 0; i < 12 && Game.players[0].fadeAlpha >= 0; i++) {
			Launcher.run("key:BUTTON_Y@7 wait:50", false);
		}
		Launcher.frames(400);
		KnockOutTest.kickUntilKnockOut();
		for (int i = 0; i < 900 && Billing.currentState != 22; i++) {
			Launcher.frames(1);
		}
		File store = new File(RuntimeEnvironment.getApplication().getFilesDir(), "replays.bin");
		assertEquals(22, Billing.currentState);
		assertEquals(16384, store.length());
		// Upload Last Match, the fourth row
		Billing.fighterTag = "Alice1";
		Billing.gamerPassword = "secret";
		Launcher.run("wait:60 key:DPAD_DOWN key:DPAD_DOWN key:DPAD_DOWN key:BUTTON_A", false);
		ReplayChannelTest.until(() -> Game.statusText.indexOf("Upload Complete") >= 0);
		assertTrue(new String(new URL(server.webUrl() + "slashver.txt").openStream().readAllBytes()).contains("1 replays"));
		Launcher.run("wait:100 key:BUTTON_B wait:60 key:BUTTON_B wait:60", false);
		assertEquals(1, Billing.currentState);
		Launcher.run("key:DPAD_DOWN key:DPAD_DOWN key:DPAD_DOWN key:BUTTON_A wait:40 key:DPAD_UP key:DPAD_UP key:BUTTON_A wait:40", false);
		assertEquals(28, Billing.currentState);
		assertEquals(1, Billing.replays.size());
		Launcher.run("key:BUTTON_A wait:250", false);
		assertEquals(0, Billing.currentState);
		assertEquals(4096, Game.player.buttonState);
		Launcher.stop();
		server.stop();
	}
}

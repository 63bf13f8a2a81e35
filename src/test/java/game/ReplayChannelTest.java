package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.client.GameClient;
import norvovia.android.NorvoviaActivity;
import server.GameServer;

/**
 * Job 12: SHARE uploads a fight from the fight log to the server stand-in (after a login with the
 * fighter tag and the device id), the REPLAY CHANNEL lists it, and WATCH downloads it and plays it back.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplayChannelTest {
	static final String TYPE_REXA_AND_ENTER = " " + TextEntryTest.TYPE_REXA + " wait:5 tap:275,224 wait:20";

	static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Launcher.frames(1);
			Thread.sleep(2);
		}
	}

	@Test
	public void sharedFightIsListedDownloadedAndWatched() throws Exception {
		GameServer server = GameServer.start(0, 0);
		System.setProperty("web", server.webUrl());
		System.setProperty("lobby", String.valueOf(server.udpPort()));
		Launcher.start(NorvoviaActivity.class);
		GameClient.replay.writeHeader(0, 1, 0, 0, 0, 0, 0, 0, 0, 0);
		Billing.addReplay(GameClient.replay, false);
		// NET PLAY, FIGHT LOG, SHARE: not logged in yet, so the lobby asks for a tag (the device id is the password)
		Launcher.run("tap:160,120 wait:20 tap:60,87 wait:5 tap:270,191 wait:20 tap:60,187 wait:60 tap:270,219 wait:20" + TYPE_REXA_AND_ENTER, false);
		until(() -> GameClient.isConnected());
		assertTrue(GameClient.isConnected());
		Launcher.run("wait:20 key:BACK wait:30 tap:60,187 wait:60 tap:270,219", false);
		until(() -> "Upload Complete".equals(Game.promptText));
		assertTrue(new String(new URL(server.webUrl() + "slashver.txt").openStream().readAllBytes()).contains("1 replays"));
		// DELETE the local copy (YES), then REPLAY CHANNEL
		Launcher.run("wait:60 key:BACK wait:10 tap:270,157 wait:10 tap:117,141 wait:5 tap:117,141 wait:10 key:BACK wait:30 tap:60,87", false);
		assertEquals(0, Billing.replays.size());
		until(() -> Billing.activeObjects.size() == 1);
		assertEquals(31, Billing.currentState);
		// HOT 20 asks for the list again, and again once that list is in
		for (int i = 0; i < 2; i++) {
			Billing.activeObjects.clear();
			Launcher.run("wait:30 tap:270,157", false);
			until(() -> Billing.activeObjects.size() == 1);
			assertEquals(1, Billing.activeObjects.size());
		}
		// WATCH: the replay is downloaded, kept in the fight log and played
		Launcher.run("wait:30 tap:270,126", false);
		until(() -> Billing.currentState == 0);
		assertEquals(4096, Game.player.buttonState);
		assertEquals(31, Billing.replayInputFlags);
		assertEquals(1, Billing.replays.size());
		Launcher.stop();
		server.stop();
	}
}

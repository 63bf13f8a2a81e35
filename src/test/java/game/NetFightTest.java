package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.archive.PackedBlock;
import app.client.GameClient;
import app.client.PlayerSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norvovia.android.NorvoviaActivity;
import server.GameServer;

/**
 * Job 11: two phone clients, this one and a second process running this class with -Dpeer, log in to
 * the stand-in's lobby for a ranked match, challenge and get ready, pick, fight in step until this
 * side knocks the other out (Rounds set to one knock-out: NBOUTS 0) on the host's stage; the result is reported and
 * the leaderboard shows it; the winner uploads the match and the other side downloads it from the
 * leaderboard: the same record as its own.
 */
@RunWith(RobolectricTestRunner.class)
public class NetFightTest {
	static final String RANKED_MATCH = "tap:160,120 wait:30 tap:60,87 wait:5 tap:270,191 wait:20 tap:60,137 wait:5 tap:60,137 wait:5 tap:60,37 wait:5 tap:270,191";

	@Test
	public void fightRunsInStepToItsEnd() throws Exception {
		String peer = System.getProperty("peer");
		GameServer server = peer == null ? GameServer.start(0, 0) : null;
		Process second = null;
		if (server != null) {
			System.setProperty("web", server.webUrl());
			System.setProperty("lobby", String.valueOf(server.udpPort()));
			second = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
					"-Drobolectric.usePreinstrumentedJars=false", "-Dpeer=BobBob", "-Dweb=" + server.webUrl(), "-Dlobby=" + server.udpPort(),
					"org.junit.runner.JUnitCore", "game.NetFightTest").redirectErrorStream(true).redirectOutput(new File("target/net-peer.out")).start();
		}
		Launcher.frameNanos = 1000000000L / 60;
		Launcher.start(NorvoviaActivity.class);
		Billing.fighterTag = peer == null ? "Alice1" : peer;
		Billing.gamerPassword = "secret";
		Launcher.run(RANKED_MATCH, false);
		assertEquals(0, Game.player.boutCount); // NETPLAY OPTIONS' Rounds row set to 1 Round
		until(() -> GameClient.isConnected(), 1200);
		if (peer == null) {
			until(() -> "BobBob".equals(GameClient.localPlayer.getRaw("OP0")), 3000);
			Launcher.run("key:BUTTON_A", false); // CHALLENGE the first player listed
		}
		until(() -> Billing.currentState == 14, 3000);
		Launcher.run("key:BUTTON_A", false); // READY
		until(() -> Billing.currentState == 2, 1200);
		// Control mode, fighter, power; side 0 also starts from the stage select, on DOJO, which both sides fight on.
		for (int i = 0; i < 20 && Billing.currentState != 0; i++) {
			Launcher.run(Billing.fighterSlots[0] == 4 ? "key:DPAD_RIGHT wait:10 key:DPAD_RIGHT wait:10 key:BUTTON_A wait:30" : "key:BUTTON_A wait:30", false);
		}
		until(() -> GameClient.gameState == 2, 1200);
		assertEquals(Arena.stageTable[1], Arena.stageLayers);
		for (int i = 0; i < 40 && peer == null && Game.player.winnerIndex < 0; i++) {
			Launcher.run("key:DPAD_RIGHT:10 key:BUTTON_Y wait:40 key:BUTTON_X wait:40 key:BUTTON_A wait:40 key:BUTTON_B wait:40", false);
		}
		until(() -> Game.player.winnerIndex >= 0, 3000);
		assertEquals(0, Game.player.winnerIndex);
		assertEquals(-1f, Game.players[1].fadeAlpha, 0f);
		until(() -> GameClient.localPlayer.score != 1000, 1500);
		assertEquals(peer == null ? 1015 : 985, GameClient.localPlayer.score);
		if (peer == null) {
			// What "Upload Last Match" (-204) does, for the match just added to the fight log.
			Billing.saveReplay((PackedBlock) Billing.replays.get(0));
			until(() -> Game.statusText.indexOf("Upload Complete") >= 0, 1200);
		}
		until(() -> Billing.currentState == 11, 900); // the winner screen plays out, then the lobby
		for (int i = 0; i < 6 && Billing.currentState != 15; i++) {
			Launcher.run("key:BACK wait:30", false);
		}
		Launcher.run("tap:60,112 wait:5 tap:270,191", false); // LEADERBOARDS
		until(() -> Billing.currentState == 27 && Billing.downloadQueue.size() == 2, 600);
		PlayerSession first = (PlayerSession) Billing.downloadQueue.get(0);
		assertEquals("Alice1 1015", first.name + " " + first.score);
		if (peer != null) {
			// This side's own record of the match is put aside, so the one downloaded (row 1, DOWNLOAD) is new here.
			PackedBlock own = (PackedBlock) Billing.replays.remove(0);
			for (int i = 0; i < 5 && Billing.replays.isEmpty(); i++) {
				Launcher.run("key:BUTTON_Y wait:120", false);
			}
			assertEquals("Alice1", ((PackedBlock) Billing.replays.get(0)).author);
			assertTrue(own.sameContent((PackedBlock) Billing.replays.get(0)));
		}
		if (second != null) {
			assertTrue(second.waitFor(3, TimeUnit.MINUTES));
			assertEquals(0, second.exitValue());
			server.stop();
		}
		Launcher.stop();
	}

	/** Draws frames until the condition holds, at most the given count. */
	static void until(BooleanSupplier condition, int frames) {
		for (int i = 0; i < frames && !condition.getAsBoolean(); i++) {
			Launcher.frames(1);
		}
		assertTrue(Billing.fighterTag + " " + Launcher.describe(), condition.getAsBoolean());
	}
}

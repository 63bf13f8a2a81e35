package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.function.BooleanSupplier;

import app.client.GameClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norvovia.android.NorvoviaActivity;
import server.GameServer;

/**
 * Job 11: two phone clients, this one and a second process running this class with -Dpeer, log in to
 * the stand-in's lobby for a ranked match, pick, fight in step until this side knocks the other out
 * (one knock-out ends the match: NBOUTS 0), and the result is reported: the winner's score rises.
 */
@RunWith(RobolectricTestRunner.class)
public class NetFightTest {
	static final String RANKED_MATCH = "tap:160,120 wait:30 tap:60,87 wait:5 tap:270,191 wait:20 tap:60,37 wait:5 tap:270,191";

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
		Game.player.boutCount = 0;
		Launcher.run(RANKED_MATCH, false);
		until(() -> GameClient.isConnected(), 1200);
		if (peer == null) {
			until(() -> "BobBob".equals(GameClient.localPlayer.getRaw("OP0")), 3000);
			GameClient.challengePlayer("BobBob");
		}
		until(() -> Billing.currentState == 14, 3000);
		GameClient.sendReady();
		until(() -> Billing.currentState == 2, 1200);
		// Control mode, fighter, power; side 0 also starts from the stage select.
		for (int i = 0; i < 20 && Billing.currentState != 0; i++) {
			Launcher.run("key:BUTTON_A wait:30", false);
		}
		until(() -> GameClient.gameState == 2, 1200);
		for (int i = 0; i < 40 && peer == null && Game.player.winnerIndex < 0; i++) {
			Launcher.run("key:DPAD_RIGHT:10 key:BUTTON_Y wait:40 key:BUTTON_X wait:40 key:BUTTON_A wait:40 key:BUTTON_B wait:40", false);
		}
		until(() -> Game.player.winnerIndex >= 0, 3000);
		assertEquals(0, Game.player.winnerIndex);
		assertEquals(-1f, Game.players[1].fadeAlpha, 0f);
		until(() -> GameClient.localPlayer.score != 1000, 1500);
		assertEquals(peer == null ? 1015 : 985, GameClient.localPlayer.score);
		if (second != null) {
			assertEquals(0, second.waitFor());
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

package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.client.GameClient;
import norvovia.android.NorvoviaActivity;

/** Job 12: a saved fight is watched from the fight log on its recorded stage and its recorded kick hits; the pause menu sets the playback speed (Speed X3 runs three fight ticks a frame) and restarts the replay. */
@RunWith(RobolectricTestRunner.class)
public class ReplayPlaybackTest {
	/** Saves a recorded fight on stage 2 (DOJO): after the round's start (70 frames) fighter 0 walks right (input 32) and kicks (4) once, fighter 1 stands. */
	static void recordWalkAndKick() {
		GameClient.replay.writeHeader(0, 1, 0, 0, 0, 0, 0, 2, 0, 0);
		for (int i = 0; i < 110; i++) {
			GameClient.replay.writeValue(i < 70 ? 0 : i < 100 ? 32 : i < 103 ? 4 : 0);
			GameClient.replay.writeValue(0);
		}
		Billing.addReplay(GameClient.replay, false);
	}

	@Test
	public void replayPlaysAtChosenSpeedAndRestarts() {
		Launcher.start(NorvoviaActivity.class);
		recordWalkAndKick();
		Launcher.run("tap:160,120 wait:20 tap:60,87 wait:5 tap:270,191 wait:20 tap:60,187 wait:60 tap:270,126 wait:400", false);
		assertEquals(0, Billing.currentState);
		assertEquals(4096, Game.player.buttonState);
		assertEquals(90f, Game.players[1].fadeAlpha, 0f);
		assertSame(Arena.stageTable[1], Arena.stageLayers);
		float timer = Game.player.volume;
		Launcher.frames(60);
		assertEquals(timer - 1, Game.player.volume, 0.1f);
		// pause, Playback Speed up twice (%300), continue
		Launcher.run("key:BACK wait:20 key:DPAD_DOWN key:DPAD_DOWN key:DPAD_RIGHT key:DPAD_RIGHT key:BACK wait:40", false);
		assertEquals(2, Renderer.frameCount);
		timer = Game.player.volume;
		Launcher.frames(60);
		assertEquals(timer - 3, Game.player.volume, 0.1f);
		// pause, Restart: the replay starts again at the full round time
		Launcher.run("key:BACK wait:20 key:DPAD_UP key:BUTTON_A wait:30", false);
		assertEquals(0, Billing.currentState);
		assertEquals(99f, Game.player.volume, 0.5f);
		Launcher.stop();
	}
}

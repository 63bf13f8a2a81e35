package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norvovia.ouya.NorvoviaOuya;

/** Job 12: after 30 idle seconds on the main menu a computer-against-computer demonstration plays; a key ends it. With a saved fight, the demo replays it. */
@RunWith(RobolectricTestRunner.class)
public class AttractDemoTest {
	@Test
	public void demoStartsWhenIdleAndEndsOnInput() {
		Launcher.start(NorvoviaOuya.class);
		Launcher.run("wait:5 key:BUTTON_A wait:30 wait:1700", false);
		assertEquals(1, Billing.currentState);
		Launcher.run("wait:350", false);
		assertEquals(0, Billing.currentState);
		assertEquals(256, Game.player.buttonState);
		Launcher.run("wait:300", false);
		assertTrue(Game.players[0].fadeAlpha < 100 || Game.players[1].fadeAlpha < 100);
		Launcher.run("key:BUTTON_A wait:20", false);
		assertEquals(1, Billing.currentState);
		ReplayPlaybackTest.recordWalkAndKick();
		// With a saved fight in the log, the next idle demo plays it back: its kick hits.
		Launcher.run("wait:2150", false);
		assertEquals(4352, Game.player.buttonState);
		assertEquals(90f, Game.players[1].fadeAlpha, 0f);
		Launcher.stop();
	}
}

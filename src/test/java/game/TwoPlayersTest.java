package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norvovia.ouya.NorvoviaOuya;

/** Job 5, local two players: each pad picks for its own side, the match starts with no computer side; its result screen acts on the choice. */
@RunWith(RobolectricTestRunner.class)
public class TwoPlayersTest {
	@Test
	public void bothPadsPickAndFight() {
		Launcher.start(NorvoviaOuya.class);
		Launcher.run("wait:5 key:BUTTON_A wait:20 key:DPAD_DOWN key:DPAD_DOWN key:BUTTON_A wait:20 key:BUTTON_A wait:30", false);
		assertEquals(10, Game.player.buttonState);
		Launcher.run("key:BUTTON_A wait:10 key:BUTTON_A@7 wait:10 key:BUTTON_A wait:30 key:BUTTON_A@7 wait:30 key:BUTTON_A wait:30 key:BUTTON_A@7 wait:30 key:BUTTON_A wait:250", false);
		assertEquals(0, Billing.currentState);
		assertEquals(-1, Billing.enemyIndex);
		// The result screen (22) after the match: Rematch replays it, End Versus Play leaves to the menu.
		Launcher.run("wait:16000", false);
		assertEquals(22, Billing.currentState);
		Launcher.run("key:BUTTON_A wait:300", false);
		assertEquals(0, Billing.currentState);
		Launcher.run("wait:16000 key:DPAD_DOWN key:DPAD_DOWN key:BUTTON_A wait:100", false);
		assertEquals(1, Billing.currentState);
		Launcher.stop();
	}
}

package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norvovia.ouya.NorvoviaOuya;

/** Job 4: ARCADE GAME goes through select, where the computer picks its fighter, into the first stage's fight. */
@RunWith(RobolectricTestRunner.class)
public class ArcadeTest {
	@Test
	public void arcadeReachesItsFirstFight() {
		Launcher.start(NorvoviaOuya.class);
		Launcher.run("wait:5 key:BUTTON_A wait:20 key:DPAD_DOWN key:BUTTON_A wait:20 key:BUTTON_A wait:30 key:BUTTON_A wait:30 key:BUTTON_A wait:30 key:BUTTON_A wait:250", false);
		assertEquals(0, Billing.currentState);
		assertEquals(17, Game.player.buttonState);
		assertEquals(100f, Game.players[1].fadeAlpha, 0f);
		Launcher.stop();
	}
}

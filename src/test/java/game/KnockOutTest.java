package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norvovia.ouya.NorvoviaOuya;

/** Jobs 5 and 15: in a two-player fight a kick takes health, a hit at no health knocks out, and two knock-outs win the match. */
@RunWith(RobolectricTestRunner.class)
public class KnockOutTest {
	static final String TWO_PLAYERS_FIGHT = "wait:5 key:BUTTON_A wait:20 key:DPAD_DOWN key:DPAD_DOWN key:BUTTON_A wait:20 key:BUTTON_A wait:30"
			+ " key:BUTTON_A wait:10 key:BUTTON_A@7 wait:10 key:BUTTON_A wait:30 key:BUTTON_A@7 wait:30 key:BUTTON_A wait:30 key:BUTTON_A@7 wait:30 key:BUTTON_A wait:250";

	/** Starts the console activity and goes through 2 PLAYERS into the fight, until the round begins. */
	static void twoPlayersFight() {
		Launcher.start(NorvoviaOuya.class);
		Launcher.run(TWO_PLAYERS_FIGHT, false);
		Launcher.frames(200);
		assertEquals(0, Billing.currentState);
	}

	/** Player 1 walks up to player 2 and kicks until the round is decided. */
	static void kickUntilKnockOut() {
		Game.players[1].fadeAlpha = 3;
		for (int i = 0; i < 12 && Game.players[1].fadeAlpha >= 0; i++) {
			Launcher.run("key:DPAD_RIGHT:10 key:BUTTON_Y wait:50", false);
		}
		assertEquals(-1f, Game.players[1].fadeAlpha, 0f);
	}

	@Test
	public void kicksKnockOutAndWinTheMatch() {
		twoPlayersFight();
		Launcher.run("key:DPAD_RIGHT:30 key:BUTTON_Y wait:40", false);
		assertEquals(90f, Game.players[1].fadeAlpha, 0f);
		assertEquals(100f, Game.players[0].fadeAlpha, 0f);

		kickUntilKnockOut();
		Launcher.frames(60);
		assertEquals(1, Game.players[0].exp);
		assertEquals(-1, Game.player.winnerIndex);
		Launcher.frames(300);
		assertEquals(100f, Game.players[1].fadeAlpha, 0f);

		kickUntilKnockOut();
		Launcher.frames(400);
		assertEquals(0, Game.player.winnerIndex);
		Launcher.stop();
	}
}

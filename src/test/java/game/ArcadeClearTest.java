package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.SharedPreferences;
import app.archive.Achievement;
import norvovia.ouya.NorvoviaOuya;
import tv.ouya.console.api.g;

/** Job 4: the full version's arcade run, its ninth stage the boss knocked out, shows GAME CLEAR: the endings (5, 6), then screen 18 with the fighter's unlock, saved. */
@RunWith(RobolectricTestRunner.class)
public class ArcadeClearTest {
	@Test
	public void knockingOutTheLastBossClearsTheGame() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Norvovia", 0);
		prefs.edit().putString("TUT", "10").commit();
		Launcher.start(NorvoviaOuya.class);
		g.a().signIn("0123-4567-89ab", "ann");
		g.a().paid(Achievement.supportApollo.key);
		GameLoader.platform.addBatch(Achievement.supportApollo);
		Launcher.run("wait:5 key:BUTTON_A wait:20 key:DPAD_DOWN key:BUTTON_A wait:20 key:BUTTON_A wait:30 key:BUTTON_A wait:30 key:BUTTON_A wait:30 key:BUTTON_A wait:300", false);
		for (int stage = 1; stage < 9; stage++) {
			JourneyTest.fightUntilWinner(1);
			ArcadeContinueTest.pressUntil(2);
			ArcadeContinueTest.pressUntil(0);
			Launcher.frames(200);
		}
		// The ninth stage is the boss (fighter 8); only a knock-out in the deciding round clears the game. Its health is
		// kept at one blow (as fightUntilWinner does); a kick as it walks in calls LAST CHANCE, the next, kept until it recovers, ends it.
		PlayerState boss = Game.players[1];
		assertEquals(8, boss.stage);
		for (int i = 0; i < 30000 && Game.player.winnerIndex < 0; i++) {
			if (boss.fadeAlpha > 1 && boss.shotCount == 0) {
				boss.fadeAlpha = boss.tintB = 1;
			}
			float dx = boss.actors[0].posX - Game.players[0].actors[0].posX;
			int me = Game.players[0].animSpeed;
			Launcher.run((me == 0 || me == 1) && boss.shotCount != 1 && Math.abs(dx) <= 64 ? "key:BUTTON_Y:1" : "wait:1", false);
		}
		assertTrue(Billing.gameCleared);

		StringBuilder shown = new StringBuilder();
		for (int i = 0, last = -1; i < 6000 && last != 18; i++, Launcher.frames(1)) {
			if (Billing.currentState != last) {
				shown.append(last = Billing.currentState).append(' ');
			}
		}
		assertEquals("0 5 6 18 ", shown.toString());
		int fighter = Game.player.chosenSlots[0];
		assertEquals(1 << fighter, Game.player.endings);
		// Screen 18 announces the fighter this ending unlocks; back at the menu the clear is saved.
		int unlocked = Billing.defaultCharacters[fighter];
		assertEquals(Billing.characterDisplayNames[unlocked] + " Unlocked!", Sprite.sprites[50].lines[0]);
		for (int i = 0; i < 100 && Billing.currentState != 1; i++) {
			Launcher.frames(10);
		}
		assertEquals(1, Billing.currentState);
		assertEquals(String.valueOf(1 << fighter), prefs.getString("ENDINGS", ""));
		assertEquals("1", prefs.getString("UNLF", "").split(",")[unlocked]);
		Launcher.stop();
	}
}

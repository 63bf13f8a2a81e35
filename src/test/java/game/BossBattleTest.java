package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import norvovia.ouya.NorvoviaOuya;

/** Job 4: with every fighter's boss met in journey mode (level 200), BOSS BATTLE opens and starts an arcade fight where the player is the boss. */
@RunWith(RobolectricTestRunner.class)
public class BossBattleTest {
	@Test
	public void bossBattleReachesAFightAsTheBoss() {
		RuntimeEnvironment.getApplication().getSharedPreferences("Norvovia", 0).edit().putString("TUT", "10").putString("HIGHLVL", "200").commit();
		Launcher.start(NorvoviaOuya.class);
		assertEquals(1, GameLoader.unlockLevels[8]);
		Launcher.run("wait:5 key:BUTTON_A wait:20 key:DPAD_DOWN key:BUTTON_A wait:20 key:DPAD_DOWN key:DPAD_DOWN key:DPAD_DOWN key:DPAD_DOWN", false);
		assertEquals("BOSS BATTLE", Billing.activeMenu.getValue(4).icon.display);
		assertTrue(Billing.activeMenu.getValue(4).startFrame >= 0);

		Launcher.run("key:BUTTON_A wait:30 key:BUTTON_A wait:30 key:BUTTON_A wait:30 key:BUTTON_A wait:300", false);
		assertEquals(0, Billing.currentState);
		assertEquals(17, Game.player.buttonState);
		assertTrue(Billing.bossFight);
		// A new boss run fights at the player's first boss tier; the computer's tier is drawn from 1 to the tiers its fighter has met.
		assertEquals(1, Game.players[Billing.playerIndex].weaponId);
		assertEquals(1, Game.players[Billing.enemyIndex].killCount);
		Launcher.stop();
	}
}

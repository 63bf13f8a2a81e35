package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import norvovia.ouya.NorvoviaOuya;

/** Job 4: BOSS BATTLE stays locked until journey bosses are met; with no credits bought, a fight lost after a won stage offers the continue screen, and "Try again" spends a continue. */
@RunWith(RobolectricTestRunner.class)
public class ArcadeContinueTest {
	/** Presses the confirm button until the given screen shows. */
	static void pressUntil(int screen) {
		for (int i = 0; i < 30 && Billing.currentState != screen; i++) {
			Launcher.run("key:BUTTON_A wait:30", false);
		}
	}

	@Test
	public void aLostStageOffersAContinue() {
		RuntimeEnvironment.getApplication().getSharedPreferences("Norvovia", 0).edit().putString("TUT", "10").putString("HIGHLVL", "180").commit();
		Launcher.start(NorvoviaOuya.class);

		// Journey level 180 has met the shadow bosses of nine fighters, not Alperen's: BOSS BATTLE stays locked.
		assertEquals(1, GameLoader.unlockLevels[9]);
		assertEquals(0, GameLoader.unlockLevels[8]);
		Launcher.run("wait:5 key:BUTTON_A wait:20 key:DPAD_DOWN key:BUTTON_A wait:20", false);
		assertEquals("BOSS BATTLE", Billing.activeMenu.getValue(4).icon.display);
		assertEquals(-1, Billing.activeMenu.getValue(4).startFrame);

		Launcher.run("key:BUTTON_A wait:30 key:BUTTON_A wait:30 key:BUTTON_A wait:30 key:BUTTON_A wait:300", false);
		JourneyTest.fightUntilWinner(1);
		pressUntil(2);
		pressUntil(0);
		Launcher.frames(200);
		JourneyTest.fightUntilWinner(0);
		pressUntil(21);
		assertEquals(21, Billing.currentState);
		assertEquals("Try again", Billing.activeMenu.getValue(0).icon.display);
		assertEquals("End Arcade Mode", Billing.activeMenu.getValue(2).icon.display);

		Launcher.run("key:BUTTON_A wait:300", false);
		assertEquals(1, Game.player.continues);
		assertEquals(0, Game.player.credits);
		assertEquals(0, Billing.currentState);
		Launcher.stop();
	}
}

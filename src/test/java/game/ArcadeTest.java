package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import norvovia.ouya.NorvoviaOuya;

/** Job 4: ARCADE GAME goes through select, where the computer picks its fighter, into the first stage's fight; its pause menu shows Status and sets Fight Request. */
@RunWith(RobolectricTestRunner.class)
public class ArcadeTest {
	@Test
	public void arcadeReachesItsFirstFight() {
		RuntimeEnvironment.getApplication().getSharedPreferences("Norvovia", 0).edit().putString("TUT", "4").putString("NSTATUS", "1").commit();
		Launcher.start(NorvoviaOuya.class);
		Launcher.run("wait:5 key:BUTTON_A wait:20 key:DPAD_DOWN key:BUTTON_A wait:20 key:BUTTON_A wait:30 key:BUTTON_A wait:30 key:BUTTON_A wait:30 key:BUTTON_A wait:250", false);
		assertEquals(0, Billing.currentState);
		assertEquals(17, Game.player.buttonState);
		assertEquals(100f, Game.players[1].fadeAlpha, 0f);
		// The pause menu's Status row shows its own saved value (NSTATUS, not the hint counter TUT); Fight Request On resumes the fight.
		Launcher.run("key:MENU wait:40", false);
		Option status = Billing.activeMenu.getValue(4);
		assertEquals("Busy", status.frames[status.endFrame].display);
		Launcher.run("key:DPAD_DOWN key:DPAD_DOWN key:DPAD_DOWN key:DPAD_RIGHT wait:40", false);
		assertEquals(1, Game.player.specialCount);
		assertEquals(0, Billing.currentState);
		Launcher.stop();
	}
}

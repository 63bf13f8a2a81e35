package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import norvovia.ouya.NorvoviaOuya;

/** Job 13: a setting changed in GAME OPTIONS is saved to the preferences when the menu is left, and Control Mode reaches the offline select. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	@Test
	public void changedDifficultyIsSaved() {
		Launcher.start(NorvoviaOuya.class);
		int before = Game.player.difficulty;
		Launcher.run("wait:5 key:BUTTON_A wait:20 key:DPAD_UP key:DPAD_UP key:BUTTON_A wait:20", false);
		assertEquals(7, Billing.currentState);
		Launcher.run("key:DPAD_DOWN key:DPAD_DOWN key:DPAD_RIGHT wait:5 key:BUTTON_B wait:20", false);
		assertEquals(1, Billing.currentState);
		assertNotEquals(before, Game.player.difficulty);
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Norvovia", 0);
		assertEquals(String.valueOf(Game.player.difficulty), prefs.getString("DIFF", null));
		// Control Mode Normal reaches the offline select: VS COMPUTER skips the control-mode pick.
		Launcher.run("key:DPAD_UP key:DPAD_UP key:BUTTON_A wait:20 key:DPAD_DOWN key:DPAD_DOWN key:DPAD_DOWN key:DPAD_DOWN key:DPAD_RIGHT wait:5 key:BUTTON_B wait:20", false);
		Launcher.run("key:DPAD_DOWN key:DPAD_DOWN key:BUTTON_A wait:20 key:DPAD_DOWN key:BUTTON_A wait:30", false);
		assertEquals(0, Billing.fighterSlots[Billing.playerIndex]);
		Launcher.stop();
	}
}

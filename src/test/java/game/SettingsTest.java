/*
 * Seeds the preferences before launch, checks the loaded values on the player, then changes one
 * field and saves to see both keys written back.
 */
package game;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import norvovia.android.NorvoviaActivity;

/** Settings are loaded from the preferences at the start and saved back to them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void savedSettingsLoadAtStartAndSaveBack() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Norvovia", 0);
		// These values are committed before Launcher.start so that the load at start reads them;
		// SFX lands in player.wins and DIFF in player.difficulty.
		prefs.edit().putString("SFX", "2").putString("DIFF", "3").commit();
		Launcher.start(NorvoviaActivity.class);
		assertEquals(2, Game.player.wins);
		assertEquals(3, Game.player.difficulty);

		Game.player.losses = 1;
		GameLoader.saveSettings();
		assertEquals("1", prefs.getString("MUSIC", null));
		assertEquals("2", prefs.getString("SFX", null));
		Launcher.stop();
	}
}

/*
 * Seeds a saved button size of 0.5, walks through the touch menus to the gamepad setup screen
 * (state 12), nudges the size once and backs out to check the stored value.
 */
package game;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import norvovia.android.NorvoviaActivity;

/** Job 14, touch layout: GAMEPAD SETUP starts from the saved button size, steps it and saves it. */
@RunWith(RobolectricTestRunner.class)
public class TouchLayoutTest {
	@Test
	public void buttonSizeStepsFromTheSavedOneAndIsSaved() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Norvovia", 0);
		prefs.edit().putString("BUTTSZ", "0.5").commit();
		Launcher.start(NorvoviaActivity.class);
		Launcher.run("tap:160,120 wait:20 tap:60,137 wait:5 tap:270,191 wait:40 key:DPAD_DOWN key:BUTTON_A wait:40", false);
		assertEquals(12, Billing.currentState);
		// One DPAD_RIGHT adds 0.05, so 0.5 becomes 0.55; the two BACK presses leave setup and its
		// menu for state 1, and the stored value is read only after them.
		Launcher.run("key:DPAD_RIGHT wait:5 key:BACK wait:40 key:BACK wait:40", false);
		assertEquals(1, Billing.currentState);
		assertEquals("0.55", prefs.getString("BUTTSZ", null));
		Launcher.stop();
	}
}

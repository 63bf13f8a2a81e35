/*
 * Runs the console activity into the gamepad configuration screen and reads the labels of rows 11
 * and 13. It binds BUTTON_Y to the selected row and checks the result both in Renderer.maskB and
 * in the preferences written after BACK.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import norvovia.ouya.NorvoviaOuya;

/** Job 14, key mapping: on GAMEPAD CONFIG a pressed key is bound to SL, swapped with its old row, and saved under the pad's id. */
@RunWith(RobolectricTestRunner.class)
public class KeyMappingTest {
	@Test
	public void boundKeyIsSwappedAndSaved() {
		Launcher.start(NorvoviaOuya.class);
		Launcher.run("wait:5 key:BUTTON_A wait:30 key:DPAD_UP key:DPAD_UP key:BUTTON_A wait:40 key:DPAD_DOWN key:BUTTON_A wait:40 key:BUTTON_A wait:40", false);
		assertEquals(12, Billing.currentState);
		assertEquals("R1 L2", Billing.buttonList[11].frames[0].display + " " + Billing.buttonList[13].frames[0].display);
		Launcher.run("key:DPAD_DOWN key:DPAD_DOWN key:DPAD_DOWN key:DPAD_DOWN key:DPAD_DOWN key:DPAD_DOWN key:BUTTON_A wait:10 key:BUTTON_Y wait:10", false);
		// 100 is Android's KEYCODE_BUTTON_Y, now in index 1. Index 3 holds 99 (KEYCODE_BUTTON_X),
		// which is what the swap leaves behind.
		assertEquals(100, Renderer.maskB[0][1]);
		assertEquals(99, Renderer.maskB[0][3]);
		Launcher.run("key:BUTTON_B wait:40 key:BUTTON_B wait:40 key:BUTTON_B wait:40", false);
		assertEquals(1, Billing.currentState);
		// The second and fourth values of the saved OUYA1 record are the two codes checked in
		// maskB[0].
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("Norvovia", 0).getString("OUYA1", "").startsWith("0,100,96,99,"));
		Launcher.stop();
	}
}

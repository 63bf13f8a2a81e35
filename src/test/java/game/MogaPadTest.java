/*
 * Registers a running MOGA pad service in Robolectric's ActivityManager shadow and calls
 * Controller.plugIn before the phone activity is built. After 60 frames it checks that Renderer
 * lists the pad as MOGA, with text input off and chat on. A pad button press then leaves the title
 * for the main menu.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.bda.controller.Controller;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import norvovia.android.NorvoviaActivity;

/** Job 14, the MOGA path: with the pad service running and a pad connected, the phone switches from touch to the pad, and the pad's keys reach the menus. */
@RunWith(RobolectricTestRunner.class)
public class MogaPadTest {
	@Test
	public void connectedPadTakesOverFromTouch() {
		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		service.service = new ComponentName("com.bda.pivot.mogapgp", "com.bda.pivot.mogapgp.PadService");
		ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		// The service list is replaced by this single entry. Only its component name is filled in.
		shadowOf(manager).setServices(Collections.singletonList(service));
		Controller.plugIn();

		Launcher.start(NorvoviaActivity.class);
		Launcher.frames(60);
		assertEquals("MOGA", Renderer.keyboardIds[0]);
		assertFalse(Renderer.textEnabled);
		assertTrue(Renderer.chatEnabled);

		// 96 is Android's KEYCODE_BUTTON_A. It is held three frames and released, like Launcher's
		// key step, with 30 more frames for the menu to open.
		Controller.press(96, true);
		Launcher.frames(3);
		Controller.press(96, false);
		Launcher.frames(30);
		assertEquals(1, Billing.currentState);
		Launcher.stop();
	}
}

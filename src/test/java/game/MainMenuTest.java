/*
 * Taps the title into the main menu and checks its header and second row. It then opens two
 * sub-menus, each by a row tap followed by the confirm tap at 270,191, and returns with BACK each
 * time.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norvovia.android.NorvoviaActivity;

/** Job 2: from the title, a touch opens the main menu; its sub-menus open and lead back to it. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	@Test
	public void subMenusOpenAndGoBack() {
		Launcher.start(NorvoviaActivity.class);
		Launcher.run("tap:160,120 wait:20", false);
		assertEquals(1, Billing.currentState);
		assertEquals("MENU", Billing.activeMenu.header.display);
		assertEquals("SINGLE PLAYER", Billing.activeMenu.getValue(1).icon.display);

		Launcher.run("tap:60,62 wait:5 tap:270,191 wait:20", false);
		assertEquals(20, Billing.currentState);
		// The 40 frames after BACK give the return time to finish before the state is read.
		Launcher.run("key:BACK wait:40", false);
		assertEquals(1, Billing.currentState);
		Launcher.run("tap:60,137 wait:5 tap:270,191 wait:20", false);
		assertEquals(7, Billing.currentState);
		Launcher.run("key:BACK wait:40", false);
		assertEquals(1, Billing.currentState);
		Launcher.stop();
	}
}

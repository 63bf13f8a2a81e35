package game;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 12: a finished two-player match is saved to the fight log, listed there and played back. */
@RunWith(RobolectricTestRunner.class)
public class FightLogTest {
	@Test
	public void finishedMatchIsSavedListedAndWatched() {
		KnockOutTest.twoPlayersFight();
		KnockOutTest.kickUntilKnockOut();
		Launcher.frames(360);
		KnockOutTest.kickUntilKnockOut();
		for (int i = 0; i < 900 && Billing.currentState != 22; i++) {
			Launcher.frames(1);
		}
		File store = new File(RuntimeEnvironment.getApplication().getFilesDir(), "replays.bin");
		assertEquals(22, Billing.currentState);
		assertEquals(16384, store.length());
		Launcher.run("key:BUTTON_B wait:60", false);
		assertEquals(1, Billing.currentState);
		Launcher.run("key:DPAD_DOWN key:DPAD_DOWN key:DPAD_DOWN key:BUTTON_A wait:40 key:DPAD_UP key:DPAD_UP key:BUTTON_A wait:40", false);
		assertEquals(28, Billing.currentState);
		assertEquals(1, Billing.replays.size());
		Launcher.run("key:BUTTON_A wait:250", false);
		assertEquals(0, Billing.currentState);
		assertEquals(4096, Game.player.buttonState);
		Launcher.stop();
	}
}

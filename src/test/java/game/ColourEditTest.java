package game;

import static org.junit.Assert.assertEquals;

import app.archive.Achievement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norvovia.ouya.NorvoviaOuya;

/** Job 10: colour edit stays locked until its unlock is owned. */
@RunWith(RobolectricTestRunner.class)
public class ColourEditTest {
	@Test
	public void lockedUntilUnlocked() {
		Launcher.start(NorvoviaOuya.class);
		Launcher.run("wait:5 key:BUTTON_A wait:20 key:DPAD_UP wait:5 key:BUTTON_A wait:40", false);
		assertEquals(1, Billing.currentState);
		Billing.unlockAchievement(Achievement.cedit, true);
		Launcher.run("key:BUTTON_A wait:40", false);
		assertEquals(2, Billing.currentState);
		assertEquals(2048, Game.player.buttonState);
		Launcher.stop();
	}
}

package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.archive.Achievement;
import app.client.GameClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norvovia.ouya.NorvoviaOuya;

/** Job 10: colour edit stays locked until its unlock is owned; then it saves the custom colours and its sliders edit them. */
@RunWith(RobolectricTestRunner.class)
public class ColourEditTest {
	@Test
	public void lockedUntilUnlocked() {
		Launcher.start(NorvoviaOuya.class);
		Launcher.run("wait:5 key:BUTTON_A wait:20 key:DPAD_UP wait:5 key:BUTTON_A wait:40", false);
		assertEquals(1, Billing.currentState);
		assertNull(GameClient.localPlayer.properties.get("CUSTCL"));
		Billing.unlockAchievement(Achievement.cedit, true);
		Launcher.run("key:BUTTON_A wait:40", false);
		assertEquals(2, Billing.currentState);
		assertEquals(2048, Game.player.buttonState);
		assertNotNull(GameClient.localPlayer.properties.get("CUSTCL"));
		// The first fighter picked opens the editor on its custom colour 1: the second slider's + moves it.
		Launcher.run("key:BUTTON_A wait:60 key:DPAD_DOWN wait:5 key:DPAD_RIGHT wait:5", false);
		assertEquals(0.05F, Game.player.colorTable[0][1], 0.001F);
		Launcher.stop();
	}
}

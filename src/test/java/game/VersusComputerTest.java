package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import norvovia.ouya.NorvoviaOuya;

/** Jobs 3 and 5: VS COMPUTER goes through fighter (with its boss variation), power and stage select and the VS screen, which stays until its animation ends, into a fight on the stage picked. */
@RunWith(RobolectricTestRunner.class)
public class VersusComputerTest {
	@Test
	public void selectLeadsIntoAFight() {
		RuntimeEnvironment.getApplication().getSharedPreferences("Norvovia", 0).edit().putString("HIGHLVL", "200").commit();
		Launcher.start(NorvoviaOuya.class);
		Launcher.run("wait:5 key:BUTTON_A wait:20 key:DPAD_DOWN key:DPAD_DOWN key:BUTTON_A wait:20 key:DPAD_DOWN key:BUTTON_A wait:30", false);
		assertEquals(2, Billing.currentState);
		assertEquals(16400, Game.player.buttonState);
		// Past the fighter's one plain colour, the colour button (X) picks its boss variation, met at journey level 200.
		Launcher.run("key:BUTTON_A wait:30 key:BUTTON_X wait:10", false);
		assertEquals("SHADOW 1", Sprite.sprites[40].lines[0] + " " + Game.players[0].killCount);
		Launcher.run("key:BUTTON_A wait:30 key:BUTTON_A wait:30 key:BUTTON_A wait:30 key:BUTTON_A wait:30 key:DPAD_RIGHT wait:10 key:DPAD_RIGHT wait:10", false);
		assertEquals("DOJO", Sprite.sprites[31].label);
		Launcher.run("key:BUTTON_A wait:120", false);
		assertEquals(3, Billing.currentState);
		assertSame(Arena.stageTable[1], Arena.stageLayers);
		Launcher.run("wait:130", false);
		assertEquals(0, Billing.currentState);
		assertEquals(100f, Game.players[0].fadeAlpha, 0f);
		assertEquals(100f, Game.players[1].fadeAlpha, 0f);
		Launcher.stop();
	}
}

package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import norvovia.android.NorvoviaActivity;

/** Job 8: Continue Journey takes the fighter last picked; a lost fighter is tagged; a journey fighter is created, named and saved after a won fight; after a lost one, with no credit to spend, it goes back to its save point; lost to a Soul-Eater (a last-tier opponent), it may end its journey; a lost fighter deleted stays deleted. */
@RunWith(RobolectricTestRunner.class)
public class JourneyTest {
	static final String JOURNEY = "wait:5 key:BUTTON_A wait:20 key:DPAD_DOWN key:BUTTON_A wait:20 key:DPAD_DOWN key:BUTTON_A wait:30";

	/** Plays until one side wins the match, the other side's health and its trail brought down to one blow each time it has more. */
	static void fightUntilWinner(int loser) {
		for (int i = 0; i < 200 && Game.player.winnerIndex < 0; i++) {
			PlayerState p = Game.players[loser];
			if (p.fadeAlpha > 1 && p.shotCount == 0) {
				p.fadeAlpha = p.tintB = 1;
			}
			boolean right = Game.players[0].actors[0].posX < Game.players[1].actors[0].posX;
			Launcher.run("key:DPAD_" + (right ? "RIGHT" : "LEFT") + ":30 key:BUTTON_Y wait:20 key:BUTTON_B wait:20", false);
		}
		assertEquals(loser ^ 1, Game.player.winnerIndex);
	}

	@Test
	public void aNamedFighterIsSavedAndGoesBackToItsSavePoint() {
		// Saved fighters: ann is lost (status -1), bob and cid are not; cid was the last one picked.
		String rest = ",0,0,0,2,1,0,0,100" + ",0".repeat(29) + ",";
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Norvovia", 0);
		prefs.edit().putString("JRNY0", "A,ann" + rest + "-1").putString("JRNY1", "A,bob" + rest + "0").putString("JRNY2", "A,cid" + rest + "0").putString("JSLOT", "2").commit();
		Launcher.start(NorvoviaActivity.class);
		Launcher.run(JOURNEY, false);
		assertEquals("cid", Game.player.report.callsign);
		// Create/Change Fighter: the lost fighter is tagged and, picked, offers to be deleted; a new one goes in slot 4.
		Launcher.run("key:DPAD_DOWN key:DPAD_DOWN key:DPAD_DOWN key:BUTTON_A wait:30 key:BUTTON_A wait:30", false);
		assertTrue(Launcher.describe().contains("ann &1(LOST)"));
		assertEquals(1975, Game.promptAction);
		Launcher.run("key:BUTTON_B wait:30 key:DPAD_DOWN key:DPAD_DOWN key:DPAD_DOWN key:BUTTON_A wait:60 key:BUTTON_A wait:30 key:BUTTON_A wait:30", false);
		assertEquals("Enter Your Fighter's Name:", Game.player.inputTitle);
		// The name is typed on the phone's own keyboard (as TextEntryTest does); the pad's keys work again after it.
		Launcher.run(TextEntryTest.TYPE_REXA + " wait:5 tap:275,224 wait:30 key:BUTTON_A wait:250", false);
		assertEquals(0, Billing.currentState);
		assertEquals(1041, Game.player.buttonState);

		fightUntilWinner(1);
		Launcher.frames(350);
		// Offline the next fight follows after the VS screen, with the health the fighter kept.
		assertEquals(0, Billing.currentState);
		assertEquals(-1, Game.player.winnerIndex);
		assertEquals(Game.player.report.count, (int) Game.players[0].fadeAlpha);
		String saved = prefs.getString("JRNY3", "");
		// Saved with its control mode (NORMAL MODE, 5) and marked as in the next fight (status 1, the record's last value).
		assertTrue(saved, saved.startsWith("A,rexa,5,0,0,2,") && saved.endsWith(",1"));
		assertEquals("3", prefs.getString("JSLOT", ""));

		fightUntilWinner(0);
		Launcher.frames(200);
		assertEquals(21, Billing.currentState);
		// No credits: "Save && Continue" leaves the fighter where it is.
		Launcher.run("key:BUTTON_A wait:60", false);
		assertEquals(21, Billing.currentState);
		assertEquals(0, Game.player.credits);
		assertTrue(Game.player.report.weight > 0);
		// "Continue Journey" goes back to the save point and into the next fight.
		Launcher.run("key:DPAD_DOWN key:BUTTON_A wait:300", false);
		assertEquals(0f, Game.player.report.weight, 0f);
		assertEquals(2, Game.player.chosenSlots[Billing.playerIndex]);
		assertEquals(0, Billing.currentState);
		// Lost to a Soul-Eater (fight type 1, past level 1200), the fighter may end its journey instead; it is then lost, not gone.
		Game.player.report.awards = 1;
		Game.player.report.level = 1300;
		// The fight set up at that level has a last-tier opponent (6), whose bar has a colour of its own: the HUD is drawn to the end and the fight goes on.
		Game.players[Billing.enemyIndex].weaponId = 6;
		fightUntilWinner(0);
		Launcher.frames(200);
		assertTrue(Launcher.describe().contains("End This Journey"));
		Launcher.run("key:DPAD_DOWN key:BUTTON_A wait:400 key:DPAD_DOWN key:BUTTON_A wait:20 key:DPAD_DOWN key:BUTTON_A wait:30"
				+ " key:DPAD_DOWN key:DPAD_DOWN key:DPAD_DOWN key:BUTTON_A wait:30", false);
		assertTrue(Launcher.describe().contains("rexa &1(LOST)"));
		// YES on the lost fighter in slot 1 deletes it; back on the main menu, its saved entry is empty, so a new start does not list it.
		Launcher.run("key:BUTTON_A wait:30 key:DPAD_LEFT key:BUTTON_A wait:30 key:BUTTON_B wait:30 key:DPAD_DOWN key:DPAD_DOWN key:DPAD_DOWN key:DPAD_DOWN key:BUTTON_A wait:30", false);
		assertEquals(1, Billing.currentState);
		assertEquals("", prefs.getString("JRNY0", null));
		Launcher.stop();
	}
}

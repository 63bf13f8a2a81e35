package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.archive.PackedBlock;
import app.client.GameClient;
import norvovia.android.NorvoviaActivity;

/** Job 12: a fight saved to the fight log is renamed (EDIT) and deleted (DELETE) there, in the list and in replays.bin. */
@RunWith(RobolectricTestRunner.class)
public class FightLogEditTest {
	@Test
	public void savedFightIsRenamedAndDeleted() throws Exception {
		Launcher.start(NorvoviaActivity.class);
		GameClient.replay.writeHeader(0, 1, 0, 0, 0, 0, 0, 0, 0, 0);
		Billing.addReplay(GameClient.replay, false);
		Billing.addReplay(GameClient.replay, false);
		Launcher.run("tap:160,120 wait:20 tap:60,87 wait:5 tap:270,191 wait:20 tap:60,187 wait:60", false);
		assertEquals(28, Billing.currentState);
		File store = new File(RuntimeEnvironment.getApplication().getFilesDir(), "replays.bin");
		// the second row, EDIT, then "rexa" on the on-screen keyboard and ENT: the renamed fight moves to the top
		Launcher.run("tap:60,76 wait:5 tap:270,188 wait:5 " + TextEntryTest.TYPE_REXA + " tap:275,224 wait:10", false);
		assertEquals(1, Billing.activeMenu.selected);
		assertEquals("rexa", ((PackedBlock) Billing.replays.get(0)).stamp);
		assertTrue(new String(Files.readAllBytes(store.toPath()), "ISO-8859-1").contains("rexa"));
		// DELETE the second row, then YES (the first touch moves the highlight from NO): the selection moves up
		Launcher.run("tap:270,157 wait:10 tap:117,141 wait:5 tap:117,141 wait:10", false);
		assertEquals(1, Billing.replays.size());
		assertEquals("rexa", ((PackedBlock) Billing.replays.get(0)).stamp);
		assertEquals(0, Billing.activeMenu.selected);
		assertEquals(16384, store.length());
		Launcher.stop();
	}
}

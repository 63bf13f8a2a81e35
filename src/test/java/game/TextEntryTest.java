package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norvovia.android.NorvoviaActivity;

/** Job 16: the on-screen keyboard types a fighter tag for net play, with no Android text field over it. */
@RunWith(RobolectricTestRunner.class)
public class TextEntryTest {
	/** Taps on the phone's on-screen keyboard that type "rexa". */
	static final String TYPE_REXA = "tap:113,128 tap:84,128 tap:104,192 tap:26,160";

	@Test
	public void onScreenKeyboardTypesAName() {
		Launcher.start(NorvoviaActivity.class);
		Launcher.run("tap:160,120 wait:20 tap:60,87 wait:5 tap:270,191 wait:20 tap:60,37 wait:5 tap:270,191 wait:20", false);
		assertEquals("", Game.player.inputText);
		Launcher.run(TYPE_REXA + " wait:5", false);
		assertEquals("rexa", Game.player.inputText);
		assertNull(ConsoleTextEntryTest.find(Launcher.activity.getWindow().getDecorView(), "android.widget.EditText"));
		Launcher.run("tap:278,128 wait:5", false); // the right end of the O key as drawn
		assertEquals("rexao", Game.player.inputText);
		Launcher.run("tap:275,224 wait:20", false);
		assertEquals("rexao", Billing.fighterTag);
		Launcher.stop();
	}
}

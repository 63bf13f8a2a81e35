package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norvovia.ouya.NorvoviaOuya;

/** Job 16 on the console: the FighterTag prompt opens the Android text field, and its OK button enters the name and closes it. */
@RunWith(RobolectricTestRunner.class)
public class ConsoleTextEntryTest {
	@Test
	public void textFieldTypesAName() {
		Launcher.start(NorvoviaOuya.class);
		Launcher.run("wait:5 key:BUTTON_A wait:30 key:DPAD_DOWN key:DPAD_DOWN key:DPAD_DOWN key:BUTTON_A wait:40 key:BUTTON_A wait:40", false);
		assertEquals("", Game.player.inputText);
		Launcher.run("text:rexa wait:5", false);
		assertEquals("rexa", Billing.fighterTag);
		assertNull(find(Launcher.activity.getWindow().getDecorView(), "android.widget.EditText"));
		Launcher.stop();
	}

	/** The first view of the given class in the tree under view, or null. */
	static View find(View view, String type) {
		if (view.getClass().getName().equals(type)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}

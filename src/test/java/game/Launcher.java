package game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.client.GameClient;
import norvovia.android.GameRenderer;
import norvovia.android.NorvoviaActivity;
import norvovia.ouya.NorvoviaOuya;

/**
 * Does the Android host's part for one of the two activities under Robolectric, and no more: starts
 * it, calls the GL renderer's surface callbacks and frames (Robolectric's GL thread never does),
 * sends the given input through the activity's own handlers and prints what the game shows.
 *
 * Run: mvn -B test -Dtest=Launcher -Dactivity=phone|console -Dinput="..." [-Dweb=URL] [-Dlobby=PORT] [-Dfps=N]
 * The web addresses point at this machine (-Dweb, by default a closed port); -Dlobby points the
 * lobby at a game-server stand-in on this machine; -Dfps paces the frames (net play).
 * Input steps, separated by spaces: "wait:N" draws N frames; "key:NAME[:N][@D]" presses the key
 * KEYCODE_NAME on device D (default 0), holds it N frames (default 3) and releases it; "tap:X,Y" touches the phone's view
 * at a point of the 320x240 game screen; "stick:X,Y[:N]" holds the console pad's stick at X,Y
 * (-1..1) for N frames (default 3), then centres it.
 * "text:WORD" types WORD into the Android text field the activity has opened (the console's text entry), and presses its button.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	static final int WIDTH = 800, HEIGHT = 480;
	static ActivityController<? extends Activity> controller;
	static long frameNanos = Long.getLong("fps", 0) > 0 ? 1000000000L / Long.getLong("fps", 0) : 0;
	static Activity activity;

	@Test
	public void launch() {
		start("console".equals(System.getProperty("activity")) ? NorvoviaOuya.class : NorvoviaActivity.class);
		System.out.println(describe());
		run(System.getProperty("input", ""), true);
		stop();
	}

	/** Sends each input step in turn, printing what the game shows after each when asked. */
	static void run(String input, boolean print) {
		for (String step : input.trim().split("\\s+")) {
			if (step.length() > 0) {
				step(step);
				if (print) {
					System.out.println("> " + step + "\n" + describe());
				}
			}
		}
	}

	/** Builds the activity with a GLES 2 configuration and the package's version name, then creates the surface and draws until the title screen. */
	static void start(Class<? extends Activity> type) {
		GameClient.webUrl = System.getProperty("web", "http://localhost:9/");
		GameClient.geoipUrl = GameClient.webUrl + "geoip";
		if (System.getProperty("lobby") != null) {
			GameClient.host = "localhost";
			GameClient.backupHost = "localhost";
			GameClient.port = Integer.getInteger("lobby");
		}
		Application app = RuntimeEnvironment.getApplication();
		ConfigurationInfo info = new ConfigurationInfo();
		info.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.165";
		controller = Robolectric.buildActivity(type).setup();
		activity = controller.get();
		GameRenderer.renderer.onSurfaceCreated(null, null);
		GameRenderer.renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
		for (int i = 0; i < 600 && Billing.currentState != 17; i++) {
			frames(1);
		}
	}

	static void stop() {
		controller.pause().stop().destroy();
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			long next = System.nanoTime() + frameNanos;
			GameRenderer.renderer.onDrawFrame(null);
			ShadowLooper.idleMainLooper();
			while (System.nanoTime() < next) {
				Thread.yield();
			}
		}
	}

	static void step(String step) {
		String[] device = step.split("@");
		String[] part = device[0].split(":");
		int hold = part.length > 2 ? Integer.parseInt(part[2]) : 3;
		if (part[0].equals("wait")) {
			frames(Integer.parseInt(part[1]));
		} else if (part[0].equals("key")) {
			key(part[1], hold, device.length > 1 ? Integer.parseInt(device[1]) : 0);
		} else if (part[0].equals("tap")) {
			String[] xy = part[1].split(",");
			tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
		} else if (part[0].equals("stick")) {
			String[] xy = part[1].split(",");
			stick(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), hold);
		} else if (part[0].equals("text")) {
			text(part[1]);
		} else {
			throw new IllegalArgumentException("unknown step " + step);
		}
	}

	static void key(String name, int hold, int device) {
		int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
		long now = SystemClock.uptimeMillis();
		activity.onKeyDown(code, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, 0, device, 0));
		frames(hold);
		activity.onKeyUp(code, new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, 0, device, 0));
		frames(2);
	}

	/** A touch at a point of the 320x240 game screen, as the touch view maps it back. */
	static void tap(float x, float y) {
		android.view.View view = GameRenderer.surfaceView;
		float px = x * view.getWidth() / 320f;
		float py = GameRenderer.topOffset + y * (view.getHeight() - GameRenderer.topOffset) / 240f;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
		frames(2);
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, px, py, 0));
		frames(2);
	}

	/** Types into the Android text field the activity has opened over the game, and presses its button. */
	static void text(String word) {
		android.view.ViewGroup content = activity.findViewById(android.R.id.content);
		android.view.ViewGroup field = (android.view.ViewGroup) content.getChildAt(content.getChildCount() - 1);
		((android.widget.EditText) field.getChildAt(0)).setText(word);
		field.getChildAt(1).performClick();
		frames(2);
	}

	static void stick(float x, float y, int hold) {
		activity.onGenericMotionEvent(joystick(x, y));
		frames(hold);
		activity.onGenericMotionEvent(joystick(0, 0));
		frames(2);
	}

	static MotionEvent joystick(float x, float y) {
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
		coords[0].setAxisValue(MotionEvent.AXIS_X, x);
		coords[0].setAxisValue(MotionEvent.AXIS_Y, y);
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1, 1, 1, 0, InputDevice.SOURCE_JOYSTICK, 0);
	}

	/** What the game shows now, read from its own state. */
	static String describe() {
		StringBuilder out = new StringBuilder("screen " + Billing.currentState);
		ScrollMenu menu = Billing.activeMenu;
		if (menu != null) {
			out.append("\nmenu ").append(menu.header == null ? "" : menu.header.display);
			for (int i = 0; i < menu.itemCount; i++) {
				Option item = menu.getValue(i);
				out.append(i == menu.selected ? "\n * " : "\n   ").append(item.icon == null ? "" : item.icon.display);
			}
		}
		if (Game.promptText != null) {
			out.append("\nprompt ").append(Game.promptText);
		}
		if (Game.statusText.length() > 0) {
			out.append("\nstatus ").append(Game.statusText);
		}
		if (Billing.currentState == 0 && Game.players[0] != null && Game.players[1] != null) {
			for (int i = 0; i < 2; i++) {
				PlayerState p = Game.players[i];
				out.append("\nfighter ").append(i).append(' ').append(Game.characterDisplayNames[Game.player.chosenSlots[i]])
						.append(" health ").append(p.fadeAlpha).append(" rounds won ").append(p.exp);
			}
			out.append("\ntimer ").append((int) Game.player.volume).append(" winner ").append(Game.player.winnerIndex);
		}
		return out.toString();
	}
}

// Stand-in for the MOGA pad SDK (the real SDK and its pad service are not served). Not the real SDK:
// no pad is connected until a test's own call plugs one in.
package com.bda.controller;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class Controller {
	private static Controller instance;
	private static boolean padConnected;
	private static final Set<Integer> pressedKeys = new HashSet<Integer>();

	public static Controller getInstance(Context context) {
		if (instance == null) {
			instance = new Controller();
		}
		return instance;
	}

	/** A test's own call: a pad connects. */
	public static void plugIn() {
		padConnected = true;
	}

	/** A test's own call: a pad key goes down or up. */
	public static void press(int keyCode, boolean down) {
		if (down) {
			pressedKeys.add(keyCode);
		} else {
			pressedKeys.remove(keyCode);
		}
	}

	/** Binds to the pad service, which the game only asks for while the service runs. */
	public boolean init() {
		return true;
	}

	public void allowNewConnections() {
	}

	public void disallowNewConnections() {
	}

	/** 1: connection (0 none, 1 connected); 4: product version (0, a MOGA pocket pad). */
	public int getState(int state) {
		return state == 1 && padConnected ? 1 : 0;
	}

	/** 0 is pressed. */
	public int getKeyCode(int keyCode) {
		return pressedKeys.contains(keyCode) ? 0 : 1;
	}

	public float getAxisValue(int axis) {
		return 0f;
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void exit() {
	}
}

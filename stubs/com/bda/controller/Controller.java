// Stand-in for the MOGA pad SDK (the real SDK and its pad service are not served). Not the real SDK:
// no pad is connected.
package com.bda.controller;

import android.content.Context;

public class Controller {
	private static Controller instance;

	public static Controller getInstance(Context context) {
		if (instance == null) {
			instance = new Controller();
		}
		return instance;
	}

	/** Binds to the pad service; there is none. */
	public boolean init() {
		return false;
	}

	public void allowNewConnections() {
	}

	public void disallowNewConnections() {
	}

	/** 1: connection (0 none); 4: product version. No pad: 0. */
	public int getState(int state) {
		return 0;
	}

	/** 0 is pressed: no pad, nothing pressed. */
	public int getKeyCode(int keyCode) {
		return 1;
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

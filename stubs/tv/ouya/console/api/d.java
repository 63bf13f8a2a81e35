// Stand-in for the console's pad SDK (the real SDK is not served). Not the real SDK.
package tv.ouya.console.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class d {
	private static final List<Integer> devices = new ArrayList<Integer>();

	/** Init. */
	public static void a(Context context) {
	}

	/** The player number 0-3 of a device, given in the order devices are first seen. */
	public static int b(int deviceId) {
		int player = devices.indexOf(deviceId);
		if (player < 0) {
			devices.add(deviceId);
			player = devices.size() - 1;
		}
		return player % 4;
	}
}

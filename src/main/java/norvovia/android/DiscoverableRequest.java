/*
 * Runnable that asks Android to make the device discoverable over Bluetooth, starting the system
 * request from GameRenderer.activity; the stored engine is never read.
 */
package norvovia.android;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

final class DiscoverableRequest implements Runnable {
	final GameRenderer engine;

	DiscoverableRequest(GameRenderer context) {
		engine = context;
	}
	@Override
	public final void run() {
		Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		GameRenderer.activity.startActivityForResult(discoverableIntent, Activity.RESULT_OK);
	}
}

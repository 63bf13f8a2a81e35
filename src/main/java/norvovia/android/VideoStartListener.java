/*
 * Starts the player as soon as it is prepared, then logs GameRenderer.videoName.
 */
package norvovia.android;

import android.media.MediaPlayer;
import android.util.Log;

final class VideoStartListener implements MediaPlayer.OnPreparedListener {
	@Override
	public final void onPrepared(MediaPlayer player) {
		player.start();
		Log.v("Norvovia", "VIDEO STARTED:" + GameRenderer.videoName);
	}
}

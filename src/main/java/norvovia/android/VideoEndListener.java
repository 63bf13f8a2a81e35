/*
 * When playback completes, releases the GameRenderer video and then logs the name held in
 * GameRenderer.videoName.
 */
package norvovia.android;

import android.media.MediaPlayer;
import android.util.Log;

final class VideoEndListener implements MediaPlayer.OnCompletionListener {
	@Override
	public final void onCompletion(MediaPlayer player) {
		GameRenderer.releaseVideo();
		Log.v("Norvovia", "VIDEO ENDED:" + GameRenderer.videoName);
	}
}

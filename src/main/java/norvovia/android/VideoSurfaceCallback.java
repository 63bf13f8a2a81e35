/*
 * Surface callbacks for video playback; only surface creation acts, and the other two callbacks
 * just log.
 */
package norvovia.android;

import android.util.Log;
import android.view.SurfaceHolder;

final class VideoSurfaceCallback implements SurfaceHolder.Callback {
	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.v("Norvovia", "VIDEO SURFACE CHANGED:" + format + " " + width + " " + height);
		
	}
	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		Log.v("Norvovia", "VIDEO SURFACE CREATED:" + holder.getSurfaceFrame().toShortString());
		// GameRenderer.videoPlayer must exist when the surface appears; it is given this holder,
		// and prepareAsync returns at once while preparation continues.
		GameRenderer.videoPlayer.setDisplay(holder);
		GameRenderer.videoPlayer.prepareAsync();
		
	}
	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		Log.v("Norvovia", "SURFACE DESTROYED");
	}
}

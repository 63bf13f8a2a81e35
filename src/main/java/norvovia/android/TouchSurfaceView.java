/*
 * Turns Android touch events into game touches. Each pointer's position is scaled into a 320 by
 * 240 space and stored in Renderer slot arrays keyed by pointer id. Renderer.handleTouch then gets
 * the action, the index of the changed pointer and the pointer count. The constructor stores the
 * view in the static instance field and passes GameRenderer.renderer to GameLoader.setPlatform.
 */
package norvovia.android;

import game.AiBehavior;
import game.Game;
import game.GameLoader;
import game.Renderer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public final class TouchSurfaceView extends GLSurfaceView {
	public TouchSurfaceView(Context context) {
		super(context);
		instance = this;
		GameLoader.setPlatform(GameRenderer.renderer);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// Decides whether this event's positions are written into the slots; it is also the result
		// for swallowed events (true) and for action types not listed below, such as cancel
		// (false).
		boolean canAcquire = false;
		final int trueAction = event.getAction();
		final int rawAction = trueAction & MotionEvent.ACTION_MASK;
		int actionIndex = -1;
		if(rawAction == MotionEvent.ACTION_POINTER_DOWN || rawAction == MotionEvent.ACTION_POINTER_UP || rawAction == MotionEvent.ACTION_DOWN || rawAction == MotionEvent.ACTION_UP || rawAction == MotionEvent.ACTION_MOVE) {
			// While text is pending and Game.player.pendingFlag is 0, touches are swallowed: the
			// method returns true and Renderer never sees them.
			if(!AiBehavior.hasPendingText || Game.player.pendingFlag != 0) {
				if(rawAction == MotionEvent.ACTION_POINTER_DOWN) {
					actionIndex = event.getActionIndex();
					canAcquire = true;
				} else if(rawAction == MotionEvent.ACTION_POINTER_UP) {
					actionIndex = event.getActionIndex();
				} else if(rawAction == MotionEvent.ACTION_UP) {
					// A plain UP leaves canAcquire false, so the slots keep the last positions
					// seen before the release.
					actionIndex = 0;
				} else if(rawAction == MotionEvent.ACTION_DOWN) {
					// A first touch during video playback stops the video and is still passed on
					// as a touch.
					if(GameRenderer.videoPlayer != null) {
						canAcquire = true;
						actionIndex = 0;
						GameRenderer.stopVideo();
					} else {
						canAcquire = true;
						actionIndex = 0;
					}
				} else {
					canAcquire = true;
				}
				// map each pointer into the 320x240 game space, below the top inset
				for(int i = 0; i < event.getPointerCount(); i++) {
					final float touchX = 320F * (event.getX(i)) / this.getWidth();
					// Example: on a 1280x720 view with topOffset 40, a touch at (640, 380) becomes
					// (160, 120).
					final float touchY = 240F * (event.getY(i) - GameRenderer.topOffset) / (this.getHeight() - GameRenderer.topOffset);
					
					// Pointer ids are masked to 0..15, so id 17 would share slot 1 with id 1.
					final int projectedCoord = event.getPointerId(i) & 0xf;
					game.Renderer.slotIndex[i] = projectedCoord;
					if(canAcquire) {
						game.Renderer.slotX[projectedCoord] = touchX;
						game.Renderer.slotY[projectedCoord] = touchY;
					}
				}
				return game.Renderer.handleTouch(rawAction, actionIndex, event.getPointerCount());
			} else {
				canAcquire = true;
			}
		}
		return canAcquire;
	}

	public static TouchSurfaceView instance;
	
	static final String[] touchActionNames = new String[] {"DOWN", "UP", "MOVE", "3", "4", "POINTER_DOWN", "POINTER_UP" };
}

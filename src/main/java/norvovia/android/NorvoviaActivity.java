/*
 * Creates a GameRenderer in onCreate with mode 0 and forwards keys and lifecycle events to it.
 * onPause hides GameRenderer.surfaceView and pauses audio, while onResume only resumes audio. The
 * view becomes visible again only once the window regains focus.
 */
package norvovia.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class NorvoviaActivity extends Activity {
	GameRenderer engine;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		engine = new GameRenderer();
		engine.initRenderer(this, engine, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GameRenderer.exitGame();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The engine sees each key first; Activity's default handling runs only when the engine
		// declines it.
		if(engine.handleKeyPress(keyCode) || super.onKeyDown(keyCode, event)) {
			return true;
	    }
		return false;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(engine.handleKeyEvent(keyCode) || super.onKeyUp(keyCode, event)) {
			return true;
		}
		return false;
	}
	
	@Override
	protected void onPause() {
		GameRenderer.surfaceView.setVisibility(View.GONE);
		super.onPause();
		GameRenderer.pauseAudio();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    GameRenderer.resumeAudio();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    if (hasFocus && GameRenderer.surfaceView.getVisibility() == View.GONE) {
			GameRenderer.surfaceView.setVisibility(View.VISIBLE);
		}
	}
}

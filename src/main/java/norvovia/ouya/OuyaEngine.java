package norvovia.ouya;

import app.archive.Achievement;
import app.client.GameClient;
import game.Renderer;
import norvovia.android.GameRenderer;

import android.content.SharedPreferences;
import android.opengl.GLES20;

import javax.microedition.khronos.opengles.GL10;

/**
 * Console renderer. It insets the viewport and saves update info and store ownership to
 * preferences on every surface change.
 */
public final class OuyaEngine extends GameRenderer {
	
	@Override
	public final void onSurfaceChanged(GL10 gl, int screenWidth, int screenHeight) {
		// 2% margin on each side. 1920x1080 gives rx=38 and ry=21, leaving a 1844x1038 drawing
		// size.
		final int rx = screenWidth * 2 / 100;
		final int ry = screenHeight * 2 / 100;
		GameRenderer.screenWidth = screenWidth - (rx * 2);
		GameRenderer.screenHeight = screenHeight - (ry * 2);
		GLES20.glViewport(rx, ry, Renderer.screenWidth, Renderer.screenHeight);

        GameClient.latestUrl = prefs.getString("UPDATE_APP_URL", "");
        // parseInt throws on a non-numeric stored value. A missing key parses as 0.
        GameClient.latestVersion = Integer.parseInt(prefs.getString("GAME_UPDATED_VERSION", "0"));

        final long time = System.currentTimeMillis();
        final long rcpt = Long.parseLong(prefs.getString("RCPTCHK", "0"));
        // refresh the server list at most once a day
        final boolean chk = rcpt <= 0 || time - rcpt >= 86400000L;
        if (chk) {
            GameClient.fetchServerList();
        }

        final SharedPreferences.Editor ed = prefs.edit();

        // Owned items are saved with a count of at least 1. Unowned ones are removed, so
        // preferences mirror the in-memory flags.
        for (Achievement a : Achievement.allUnlocks) {
            if (a.selected) {
                if (a.quantity <= 0) {
                    a.quantity = 1;
                }
                ed.putString(a.key, String.valueOf(a.quantity));
            } else {
                ed.remove(a.key);
            }
        }

        ed.putString("UPDATE_APP_URL", GameClient.latestUrl);
        ed.putString("GAME_UPDATED_VERSION", String.valueOf(GameClient.latestVersion));
        // The timestamp is rewritten only when a fetch ran. A fetch therefore runs once a day
        // has passed since the last fetch.
        if (chk) {
            ed.putString("RCPTCHK", String.valueOf(System.currentTimeMillis()));
        }
        ed.commit();
	}

	@Override
	public final boolean addBatch(Achievement a) {
		// testUnlock always succeeds without contacting the store.
		if(a == Achievement.testUnlock) {
			return true;
		}
		return NorvoviaOuya.purchase(a);
	}

	@Override
	public final void onDrawFrame(GL10 arg0) {
		renderThread = Thread.currentThread();
		// Runs only after startup while no video plays. When fpsMode is non-zero, drawFrame
		// gets false and then true; otherwise it gets true once.
		if(renderState > 0 && videoPlayer == null) {
			try {
				drawFrame(fpsMode == 0);
				if(fpsMode != 0) {
					drawFrame(true);
				}
			} catch(final Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public final boolean isOnline() {
		return ((NorvoviaOuya) activity).isNetworkConnected();
	}

	@Override
	public final boolean isKeyDown(int keyCode) {
		// Only key code -2 is refused.
		return keyCode != -2;
	}
}

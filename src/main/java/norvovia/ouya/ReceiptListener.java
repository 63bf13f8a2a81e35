/*
 * Rebuilds owned-item state from a collection of receipts. Each receipt whose key names an
 * achievement marks it selected, adds one to its quantity and saves the new count in
 * GameRenderer.prefs under the achievement key. An error reply instead clears selected and
 * quantity on every unlock and leaves prefs untouched.
 */
package norvovia.ouya;

import app.archive.Achievement;
import game.Renderer;
import norvovia.android.GameRenderer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.Collection;

import tv.ouya.console.api.CancelIgnoringOuyaResponseListener;
import tv.ouya.console.api.Receipt;

final class ReceiptListener extends CancelIgnoringOuyaResponseListener {
	final NorvoviaOuya activity;
	ReceiptListener(NorvoviaOuya context) {
		activity = context;
	}
	@Override
	public final void a(Object response) {
		Collection receipts = (Collection) response;
		SharedPreferences.Editor settings = GameRenderer.prefs.edit();
		Achievement a;
		for (Receipt r : (Collection<Receipt>)receipts) {
			Log.d("mReceiptListListener", "You had purchased: " + r.a() + " for " + r.c());
	        a = Achievement.findByKey(r.a());
	        if(a != null){
	        	a.selected = true;
	        	// Quantity counts receipts, so two receipts for one key give 2 after
	        	// refreshStore's reset; without that reset, counts would keep growing across
	        	// replies.
	        	a.quantity++;
	        	Renderer.hasOverlay = false;
	        	settings.putString(a.key, String.valueOf(a.quantity));
	        }
			
		}
		// All changes are committed together, once, after the loop.
		settings.commit();
	}

	@Override
	public final void a(int errorCode, String errorMessage, Bundle errorBundle) {
		Log.d("mReceiptListListener", errorMessage);
		
		for(Achievement a : Achievement.allUnlocks) {
			a.selected = false;
			a.quantity = 0;
		}
	}
}

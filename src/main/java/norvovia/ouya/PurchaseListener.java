/*
 * Reacts to purchase replies. The error callback only logs and the no-argument a() does nothing. A
 * successful reply unlocks the achievement whose key it carries and clears Renderer.hasOverlay.
 */
package norvovia.ouya;

import app.archive.Achievement;
import game.Billing;
import game.Renderer;

import android.os.Bundle;
import android.util.Log;

import tv.ouya.console.api.aa;
import tv.ouya.console.api.w;

final class PurchaseListener implements w {
	final NorvoviaOuya activity;
	PurchaseListener(NorvoviaOuya context) {
		activity = context;
	}

	@Override
	public final void a() {
	}

	@Override
	public final void a(int errorCode, String errorMessage, Bundle errorBundle) {
		Log.d("mPurchaseListener", errorMessage);
	}

	@Override
	public final void a(Object response) {
		aa purchase = (aa) response;
		try {
			Log.d("mPurchaseListener","Congrats you bought: " + purchase.a());
			// An exception from unlockAchievement is only logged and leaves Renderer.hasOverlay
			// set.
			Billing.unlockAchievement(Achievement.findByKey(purchase.a()), true);
			Renderer.hasOverlay = false;
		} catch (Exception e) {
			Log.e("mPurchaseListener","Your purchase failed.", e);
		}
	}
}

package norvovia.ouya;

import app.archive.Achievement;

import android.os.Bundle;
import android.util.Log;

import java.util.List;

import tv.ouya.console.api.CancelIgnoringOuyaResponseListener;
import tv.ouya.console.api.Product;

/**
 * Keeps NorvoviaOuya.products and each achievement's listed flag in step with the store's product
 * list.
 */
final class ProductListListener extends CancelIgnoringOuyaResponseListener {
	final NorvoviaOuya activity;
	ProductListListener(NorvoviaOuya context) {
		activity = context;
	}

	@Override
	public final void a(int errorCode, String errorMessage, Bundle errorBundle) {
		// Dropping the list makes NorvoviaOuya.purchase refresh the store instead of buying.
		NorvoviaOuya.products = null;
		for(Achievement a : Achievement.allUnlocks) {
			a.unlocked = false;
		}
		Log.d("mProductListListener", errorMessage);
	}

	@Override
	public final void a(Object response) {
		List productList = (List) response;
		NorvoviaOuya.products = productList;
		// Flags are cleared first, so products missing from this response end up unlisted. Unknown
		// ids are skipped.
		for(Achievement a : Achievement.allUnlocks) {
			a.unlocked = false;
		}
		for (Object p : productList) {
			Product product = (Product) p;
			Achievement achievement = Achievement.findByKey(product.a());
			if(achievement != null){
				achievement.unlocked = true;
			}
			Log.d("mProductListListener",product.b() + " costs " + product.c());
		}
	}
}

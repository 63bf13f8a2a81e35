// Stand-in for the console store and sign-in facade (the real SDK and its server are not served).
// Not the real SDK: it answers unpaid and not signed in. Only a test's own call to paid or signIn
// sets a purchase or a gamer.
package tv.ouya.console.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class g {
	private static final g instance = new g();

	/** Product ids that a test has marked as paid. */
	private final Set<String> paid = new LinkedHashSet<String>();
	private b gamer;

	public static g a() {
		return instance;
	}

	/** A test's own call: marks a product as paid, so that receipts list it and its purchase succeeds. */
	public void paid(String productId) {
		paid.add(productId);
	}

	/** A test's own call: signs a gamer in. */
	public void signIn(String uuid, String username) {
		gamer = new b(uuid, username);
	}

	/** Init with the developer id and key; the stand-in checks nothing. */
	public void a(Context context, Bundle settings) {
	}

	/** Purchase request: fails unless a test marked the product as paid. */
	public void a(Activity activity, Purchasable purchasable, w listener) {
		if (paid.contains(purchasable.productId)) {
			listener.a(new aa(purchasable.productId));
		} else {
			listener.a(2001, "Purchase failed: not paid", new Bundle());
		}
	}

	/** Product list: one Product for each requested Purchasable. */
	public void a(Activity activity, List purchasables, w listener) {
		List<Product> products = new ArrayList<Product>();
		for (Object p : purchasables) {
			products.add(new Product(((Purchasable) p).productId));
		}
		listener.a(products);
	}

	/** Receipts: one for each paid product, none until a test marks one. */
	public void a(Activity activity, w listener) {
		List<Receipt> receipts = new ArrayList<Receipt>();
		for (String id : paid) {
			receipts.add(new Receipt(id));
		}
		listener.a(receipts);
	}

	/** Gamer info: fails unless a test signed a gamer in. */
	public void b(Activity activity, w listener) {
		if (gamer != null) {
			listener.a(gamer);
		} else {
			listener.a(2002, "Not signed in", new Bundle());
		}
	}

	/** Forwarded activity result: the stand-in starts no activity, so none is its own. */
	public boolean a(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** Shutdown. */
	public void b() {
	}
}

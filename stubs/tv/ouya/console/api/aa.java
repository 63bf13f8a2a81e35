// Stand-in for the console store SDK's purchase result (the real SDK is not served). Not the real SDK.
package tv.ouya.console.api;

public class aa {
	final String productId;

	aa(String productId) {
		this.productId = productId;
	}

	/** The bought product's id. */
	public String a() {
		return productId;
	}
}

// Stand-in for the console store SDK's purchase request (the real SDK is not served). Not the real SDK.
package tv.ouya.console.api;

public class Purchasable {
	final String productId;

	public Purchasable(String productId) {
		this.productId = productId;
	}
}

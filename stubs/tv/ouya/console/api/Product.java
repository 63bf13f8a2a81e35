// Stand-in for the console store SDK's product (the real SDK is not served). Not the real SDK.
package tv.ouya.console.api;

public class Product {
	final String id;

	Product(String id) {
		this.id = id;
	}

	/** The product id. */
	public String a() {
		return id;
	}

	/** The product's name: the stand-in has no catalogue, so the id. */
	public String b() {
		return id;
	}

	/** The price: the stand-in sells nothing. */
	public String c() {
		return "0";
	}
}

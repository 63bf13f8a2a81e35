// Stand-in for the console store SDK's receipt (the real SDK is not served). Not the real SDK.
package tv.ouya.console.api;

public class Receipt {
	final String id;

	Receipt(String id) {
		this.id = id;
	}

	/** The bought product's id. */
	public String a() {
		return id;
	}

	/** The price paid. */
	public String c() {
		return "0";
	}
}

// Stand-in for the console store SDK's gamer info (the real SDK is not served). Not the real SDK.
package tv.ouya.console.api;

public class b {
	final String uuid;
	final String username;

	b(String uuid, String username) {
		this.uuid = uuid;
		this.username = username;
	}

	/** The gamer's uuid. */
	public String a() {
		return uuid;
	}

	/** The gamer's user name. */
	public String b() {
		return username;
	}
}

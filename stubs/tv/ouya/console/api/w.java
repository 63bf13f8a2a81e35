// Stand-in for the console store SDK's response listener (the real SDK is not served). Not the real SDK.
package tv.ouya.console.api;

import android.os.Bundle;

public interface w {
	/** Success, with the request's result. */
	void a(Object response);

	/** Failure. */
	void a(int errorCode, String errorMessage, Bundle errorBundle);

	/** Cancel. */
	void a();
}

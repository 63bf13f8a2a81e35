// Stand-in for the console store SDK's listener base (the real SDK is not served). Not the real SDK.
package tv.ouya.console.api;

import android.os.Bundle;

/** A listener that ignores cancels and hands success and failure on to onSuccess and onFailure. */
public abstract class CancelIgnoringOuyaResponseListener implements w {
	@Override
	public void a(Object response) {
		onSuccess(response);
	}

	@Override
	public void a(int errorCode, String errorMessage, Bundle errorBundle) {
		onFailure(errorCode, errorMessage, errorBundle);
	}

	@Override
	public void a() {
	}

	public void onSuccess(Object response) {
	}

	public void onFailure(int errorCode, String errorMessage, Bundle errorBundle) {
	}
}

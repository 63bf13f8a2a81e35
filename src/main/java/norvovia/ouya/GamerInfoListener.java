/*
 * Handles the console's gamer-profile reply: on success it may adopt the profile's username as the
 * fighter tag and stores the profile's a() value in NorvoviaOuya.developerKey, while on failure it
 * only logs the message.
 */
package norvovia.ouya;

import game.Billing;

import android.os.Bundle;
import android.util.Log;

import app.client.ClientBase;
import tv.ouya.console.api.CancelIgnoringOuyaResponseListener;

final class GamerInfoListener extends CancelIgnoringOuyaResponseListener {

	final NorvoviaOuya game;

	GamerInfoListener(NorvoviaOuya game0) {
		game = game0;

	}

	@Override
	public final void onSuccess(Object gamer) {
		tv.ouya.console.api.b gamerObject = (tv.ouya.console.api.b) gamer;

		String username = gamerObject.b();
		// Replaces the tag only when the current one is empty or gets a non-null result from
		// validateUsername, and the new username gets null.
		if ((Billing.fighterTag.equals("") || ClientBase.validateUsername(Billing.fighterTag) != null) && ClientBase.validateUsername(username) == null) {
			Billing.fighterTag = username;
			// Keeps the first gamer-ID label showing the adopted tag.
			Billing.gamerIdLabels[0].display = Billing.fighterTag;
		}

		NorvoviaOuya.developerKey = gamerObject.a();

		Log.d("mGamerInfoListener", "USERNAME is: " + gamerObject.b());
		Log.d("mGamerInfoListener", "UUID is: " + gamerObject.a());

	}

	@Override
	public final void onFailure(int errorCode, String errorMessage, Bundle errorBundle) {
		Log.d("mGamerInfoListener", errorMessage);
	}

}

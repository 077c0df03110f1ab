package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/**
 * Stand-in for a failed Play services connection. The client stand-in never fails, so this
 * result has no resolution to show.
 */
public class ConnectionResult {

	public boolean hasResolution() {
		return false;
	}

	/**
	 * The body is empty; the real result starts the resolution activity for requestCode.
	 */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
	}
}

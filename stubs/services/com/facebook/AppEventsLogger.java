package com.facebook;

import android.content.Context;

/** Stand-in for Facebook app events, which are not rebuilt here: activation is only printed. */
public class AppEventsLogger {

	public static void activateApp(Context context, String applicationId) {
		System.out.println("app events activated for " + applicationId);
	}
}

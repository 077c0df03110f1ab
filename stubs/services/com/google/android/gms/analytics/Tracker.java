package com.google.android.gms.analytics;

import java.util.Map;

/** Stand-in for an Analytics tracker: it prints each hit with the current screen name. */
public class Tracker {

	private String screenName;

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		System.out.println("analytics hit on " + screenName + ": " + hit);
	}
}

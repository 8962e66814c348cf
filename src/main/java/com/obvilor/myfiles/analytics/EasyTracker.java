package com.obvilor.myfiles.analytics;

import android.util.Log;

/**
 * Stand-in for the analytics backend, which is not rebuilt here: each event is written to the log
 * under the tag "EasyTracker".
 */
public class EasyTracker {

	private static final EasyTracker INSTANCE = new EasyTracker();

	public static EasyTracker getInstance() {
		return INSTANCE;
	}//getInstance.

	public void sendEvent(String category, String action, String label, Long value) {
		Log.i("EasyTracker", category + "/" + action + "/" + label + "/" + value);
	}//sendEvent.

}//class EasyTracker

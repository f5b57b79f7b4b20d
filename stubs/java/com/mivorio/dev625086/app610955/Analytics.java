package com.mivorio.dev625086.app610955;

import android.util.Log;

/** Stand-in for the analytics service: each event is written to the log. */
public final class Analytics {
	private Analytics() {
	}

	public static void track(String category, String action, String label) {
		Log.i("Analytics", category + " / " + action + " / " + label);
	}
}

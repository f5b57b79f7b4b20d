package com.mivorio.dev625086.app610955;

import android.content.Context;

/** The app title a screen shows; the application label is the one title the app has. */
public final class AppTitles {
	private AppTitles() {
	}

	public static int getTitleIndex(Context context) {
		return 0;
	}

	public static String getTitle(Context context, int titleIndex) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}

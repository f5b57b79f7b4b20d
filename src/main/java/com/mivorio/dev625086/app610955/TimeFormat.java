package com.mivorio.dev625086.app610955;

import java.util.Locale;

/** Formats a playback position or duration in milliseconds as minutes and two-digit seconds. */
public final class TimeFormat {
	private TimeFormat() {
	}

	public static String format(int time) {
		int seconds = time / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}

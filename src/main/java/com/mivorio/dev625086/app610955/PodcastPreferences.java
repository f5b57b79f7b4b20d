package com.mivorio.dev625086.app610955;

import android.content.Context;

/** The user's podcast preferences; no preference is stored yet, so the defaults apply. */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}

package com.mivorio.dev625086.app610955;

import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: no ad is fetched and the banner container stays empty.
 */
public final class AdManager {
	private AdManager() {
	}

	public static void loadAd(MivorioActivity activity, LinearLayout container) {
		loadAd(activity, container, AdPlacement.Position.BANNER);
	}

	public static void loadAd(MivorioActivity activity, LinearLayout container, AdPlacement.Position position) {
	}

	public static void resume() {
	}
}

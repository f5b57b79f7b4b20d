package com.mivorio.dev625086.app610955;

/** Stand-in for the ad network's placements. */
public final class AdPlacement {
	private AdPlacement() {
	}

	public enum Position {
		BANNER
	}
}

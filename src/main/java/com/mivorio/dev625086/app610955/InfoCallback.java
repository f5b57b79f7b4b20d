package com.mivorio.dev625086.app610955;

/** Receives a track's tags on the main thread; info is null when none could be read. */
public interface InfoCallback {
	void onInfo(TrackInfo info);
}

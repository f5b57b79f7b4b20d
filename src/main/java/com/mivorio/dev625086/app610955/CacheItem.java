package com.mivorio.dev625086.app610955;

/** What the audio cache knows of one remote file, keyed by its URL in an AudioCacheMap. */
public class CacheItem {
	/** The download life cycle set by AudioCacheService, and the playback state the screens mirror. */
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
	}

	private static final CacheItem EMPTY = new CacheItem();

	public CacheState state = CacheState.NONE;
	/** Whether the file is downloaded and kept. */
	public boolean pinned;
	/** The absolute path of the local file, "" when there is none. */
	public String path = "";
	/** The stored playback position. */
	public int progress;

	/** The shared item returned for a URL the cache does not hold. */
	public static CacheItem emptyItem() {
		return EMPTY;
	}
}

package com.mivorio.dev625086.app610955;

/** Told when an item of an AudioCacheMap changes. */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheState state);
}

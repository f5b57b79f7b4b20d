package com.mivorio.dev625086.app610955;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download as DOWNLOADED in a cache file that is not AudioCacheService's current
 * one (SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY and PATH), saves that file, and broadcasts
 * SAVED, ERROR or CANCELLED carrying the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	private volatile boolean destroyed;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// started with startForegroundService, so it must go to the foreground at once
		startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.PATH");
		String result;
		try {
			AudioCacheMap cache = AudioCacheService.getCache(fileName);
			if (cache == null) {
				try {
					cache = AudioCacheMap.load(this, fileName);
				} catch (FileNotFoundException e) {
					cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			cache.setPath(key, path);
			cache.setDownloaded(key, true);
			cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			cache.save(this, fileName);
			result = destroyed ? "CANCELLED" : "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcastIntent = new Intent("com.mivorio.dev625086.app610955.AudioCacheUpdater.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		stopForeground(true);
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}
}

package com.mivorio.dev625086.app610955;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache AudioCacheService registered under FILENAME to that file, in the foreground, and
 * broadcasts SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	/** The id of the foreground notification of the saver and the updater. */
	static final int NOTIFICATION_ID = 1;

	private volatile boolean destroyed;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The notification shown while a cache file is written, on AudioCacheService's channel. */
	static Notification foregroundNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOngoing(true)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// started with startForegroundService, so it must go to the foreground at once
		startForeground(NOTIFICATION_ID, foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		String result = "ERROR";
		if (cache != null) {
			try {
				cache.save(this, fileName);
				result = destroyed ? "CANCELLED" : "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcastIntent = new Intent("com.mivorio.dev625086.app610955.AudioCacheSaver.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev625086.app610955.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		stopForeground(true);
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}
}

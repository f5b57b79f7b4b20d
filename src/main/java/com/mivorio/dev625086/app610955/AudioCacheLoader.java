package com.mivorio.dev625086.app610955;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file into an AudioCacheMap, registers it with AudioCacheService under the file's
 * name and broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	private volatile boolean destroyed;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.FILENAME");
		String result;
		try {
			AudioCacheMap cache = AudioCacheMap.load(this, fileName);
			if (destroyed) {
				result = "CANCELLED";
			} else {
				// registered before the broadcast: the service finds the loaded cache by its name
				AudioCacheService.registerCache(fileName, cache);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcastIntent = new Intent("com.mivorio.dev625086.app610955.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev625086.app610955.extra.FILENAME", fileName);
		broadcastIntent.putExtra("com.mivorio.dev625086.app610955.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.mivorio.dev625086.app610955.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}
}

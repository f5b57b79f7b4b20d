/*
 * Runs as an IntentService, so each request is handled on its own worker thread, one at a time.
 * The caller puts the track, its asset folder and the RingtoneManager type in extras that share
 * PREFIX, and listens on the local broadcast manager for PREFIX plus RINGTONE_SET or ERROR.
 * setSound either finishes every step or throws, and onHandleIntent turns any throw into the ERROR
 * broadcast. copy is the one byte pump for assets and cached files.
 */
package com.mivorio.dev625086.app610955;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Makes a track the phone's ringtone, notification sound or alarm: copies its bytes (the asset, the
 * shared cache's copy or a fresh download) into the public folder of that type, registers the file
 * in MediaStore, makes it the default of its type and broadcasts RINGTONE_SET, or ERROR on any
 * failure. The screens check storage, permissions and that the track is no live stream first.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.mivorio.dev625086.app610955.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// With no type extra the track becomes the ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "RINGTONE_SET";
		try {
			setSound(item, folder, type);
		} catch (IOException | RuntimeException e) {
			result = "ERROR";
		}
		Intent broadcastIntent = new Intent(PREFIX + result);
		// Local broadcasts match by intent filter, so a receiver's filter must list this category,
		// or it hears neither result.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException {
		// Notifications go to the Notifications folder, alarms to Alarms, and any other type to
		// Ringtones.
		File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
		directory.mkdirs();
		// An asset uri is relative to the playlist's folder: for example, folder "Audio177556" and
		// uri "tone-a.wav" open "Audio177556/tone-a.wav". An empty or null folder leaves the uri
		// as it is.
		String uri = item.isAsset() && folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
		// an asset's path has no address form for guessFileName to read the name from
		File file = new File(directory, item.isAsset() ? new File(uri).getName() : URLUtil.guessFileName(uri, null, null));
		if (item.isAsset()) {
			copy(getAssets().open(uri), file);
		} else {
			// A cached copy is used only when the map says it is downloaded and its file is really
			// on disk; otherwise the track is fetched again from its address.
			AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
			File cached = cache != null && cache.isDownloaded(uri) ? new File(cache.getPath(uri)) : null;
			if (cached != null && cached.exists()) {
				copy(new FileInputStream(cached), file);
			} else {
				FileFetcher.fetch(uri, file, "audio/*", Collections.singletonList("text/html"), null);
			}
		}

		String path = file.getAbsolutePath();
		String name = file.getName();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The MIME type comes from the extension: "tone-a.wav" gives "wav". A name with no dot
		// gives index -1 + 1 = 0, so the whole name is looked up.
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		// Any earlier row for the same path is removed first, so that setting the same track twice
		// leaves one MediaStore entry.
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
		Uri inserted = getContentResolver().insert(contentUri, values);
		// A refused insert must throw, or the service would broadcast RINGTONE_SET with no default
		// changed.
		if (inserted == null) throw new IOException("MediaStore refused " + path);
		RingtoneManager.setActualDefaultRingtoneUri(this, type, inserted);
	}

	private static void copy(InputStream in, File file) throws IOException {
		// Both streams are resources, so the input is closed even when the output file can't be
		// opened.
		try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[16 * 1024];
			for (int count; (count = input.read(buffer)) != -1; ) out.write(buffer, 0, count);
		}
	}
}

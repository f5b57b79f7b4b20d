package com.mivorio.dev625086.app610955;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache of one cache file: a CacheItem per URL. Used from the main thread and from the
 * loader, saver and updater services, so every method is synchronized. Saved as JSON in the app's
 * private files.
 */
public class AudioCacheMap {
	/** Told when the map deletes a file itself. */
	public interface CacheDeleteCallback {
		void onFileDeleted(String url, String path, boolean deleted);
	}

	/** A sentinel compared by identity, never registered. */
	public static final AudioCacheMap NULL_CACHE = new AudioCacheMap(1, null);

	public volatile CacheDeleteCallback deleteCallback;
	public volatile StatusListener statusListener;

	private final ConcurrentHashMap<String, CacheItem> items;

	public AudioCacheMap(int initialSize, CacheDeleteCallback deleteCallback) {
		items = new ConcurrentHashMap<String, CacheItem>(initialSize);
		this.deleteCallback = deleteCallback;
	}

	public synchronized boolean contains(String key) {
		return key != null && items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item : CacheItem.emptyItem();
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		return getItem(key).state;
	}

	public synchronized void setStatus(String key, CacheItem.CacheState state) {
		CacheItem item = item(key);
		if (item.state != state) {
			item.state = state;
			changed(key, item);
		}
	}

	public synchronized void update(String key, int progress, CacheItem.CacheState state) {
		setProgress(key, progress);
		setStatus(key, state);
	}

	public synchronized void setProgress(String key, int progress) {
		CacheItem item = item(key);
		if (item.progress != progress) {
			item.progress = progress;
			changed(key, item);
		}
	}

	public synchronized void setDownloaded(String key, boolean flag) {
		CacheItem item = item(key);
		if (item.pinned != flag) {
			item.pinned = flag;
			changed(key, item);
		}
	}

	public synchronized boolean isDownloaded(String key) {
		return getItem(key).pinned;
	}

	public synchronized String getPath(String key) {
		return getItem(key).path;
	}

	public synchronized void setPath(String key, String path) {
		CacheItem item = item(key);
		if (!item.path.equals(path)) {
			item.path = path;
			changed(key, item);
		}
	}

	/** The URL whose item has this path, or "". */
	public synchronized String getKey(String path) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (entry.getValue().path.equals(path)) return entry.getKey();
		}
		return "";
	}

	/** The download directory: what getExternalFilesDir("audio") gives on primary storage. */
	public String getDirectory() {
		return Environment.getExternalStorageDirectory() + "/Android/data/com.mivorio.dev625086.app610955/files/audio";
	}

	/** A path in the download directory that is unique per URL and keeps the file's extension. */
	public String createPath(String key) {
		String fileName = URLUtil.guessFileName(key, null, null);
		int dot = fileName.lastIndexOf('.');
		return new File(getDirectory(), UUID.nameUUIDFromBytes(key.getBytes()) + (dot >= 0 ? fileName.substring(dot) : "")).getPath();
	}

	/**
	 * Copies the other map's items into this one. On equal keys the other's item wins; a file that
	 * no item refers to any more is deleted and reported to deleteCallback.
	 */
	public synchronized void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem old = items.put(entry.getKey(), entry.getValue());
			if (old != null && old.path.length() > 0 && getKey(old.path).length() == 0 && new File(old.path).exists()) {
				boolean deleted = new File(old.path).delete();
				if (deleteCallback != null) deleteCallback.onFileDeleted(entry.getKey(), old.path, deleted);
			}
		}
	}

	/** Reads a map saved by save(); a missing file throws FileNotFoundException. */
	public static AudioCacheMap load(Context context, String fileName) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(fileName)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
		}
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try {
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				JSONObject value = json.getJSONObject(key);
				CacheItem item = new CacheItem();
				item.path = value.getString("path");
				item.pinned = value.getBoolean("pinned");
				item.state = CacheItem.CacheState.valueOf(value.getString("state"));
				item.progress = value.getInt("progress");
				map.items.put(key, item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Unable to read " + fileName, e);
		}
		return map;
	}

	public synchronized void save(Context context, String fileName) throws IOException {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				json.put(entry.getKey(), new JSONObject().put("path", item.path).put("pinned", item.pinned)
						.put("state", item.state.name()).put("progress", item.progress));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void changed(String key, CacheItem item) {
		StatusListener listener = statusListener;
		if (listener != null) listener.onStatusChanged(key, item.state);
	}
}

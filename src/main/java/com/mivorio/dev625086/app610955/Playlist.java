package com.mivorio.dev625086.app610955;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current index, repeat and shuffle modes and a play order. The
 * same instance goes between a playlist manager's worker thread, the screen and AudioService.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** Why the list moves to another track. */
	public enum PlaylistTrigger { MANUAL }

	/** Where a list's tracks come from. */
	public enum PlaylistSource { AUTOMATIC }

	String id;
	String name;
	/** The asset folder that asset uris are relative to; null or "" for none. */
	String folder;
	String artworkUrl;
	String author;
	String description;
	String link;
	RepeatMode repeatMode = RepeatMode.OFF;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;
	/** The play order in SHUFFLE mode, as indexes into items. */
	private List<Integer> shuffledOrder;

	private Playlist(List<AudioItem> items) {
		this.items = items;
	}

	/**
	 * Tells whether the list of these resource arrays has an entry to expand (a PODCAST feed), so
	 * that it is built by the playlist manager rather than at once.
	 */
	static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesArrayRes);
		String[] files = resources.getStringArray(trackFilesArrayRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (parseType(types[i]) == AudioItem.TrackType.PODCAST) {
				return true;
			}
		}
		return false;
	}

	static void checkConsistency() {
	}

	private static AudioItem.TrackType parseType(String type) {
		return AudioItem.TrackType.valueOf(type.trim().toUpperCase(Locale.US));
	}

	int size() {
		return items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	AudioItem getCurrent() {
		return getItem(getCurrentIndex());
	}

	boolean isCurrentIndex(int index) {
		return index == getCurrentIndex();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	boolean matches(Object other) {
		return other == this;
	}

	boolean isIdenticalTo(Playlist other) {
		return other == this;
	}

	/** Moves to the next track in play order; past the last it wraps only with ALL_TRACKS. */
	void next(PlaylistTrigger trigger) {
		move(1);
	}

	/** Moves to the previous track in play order; before the first it wraps only with ALL_TRACKS. */
	void previous() {
		move(-1);
	}

	/** Draws a new play order for SHUFFLE mode; getItem keeps its order. */
	void shuffle() {
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		shuffledOrder = order;
	}

	private void move(int step) {
		int size = items.size();
		if (size == 0) {
			return;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE && (shuffledOrder == null || shuffledOrder.size() != size)) {
			shuffle();
		}
		List<Integer> order = shuffleMode == ShuffleMode.SHUFFLE ? shuffledOrder : null;
		int position = order == null ? currentIndex : order.indexOf(currentIndex);
		if (position < 0 || position >= size) {
			// No current track yet: start at the first in play order.
			position = 0;
		} else {
			position += step;
			if (position < 0 || position >= size) {
				if (repeatMode != RepeatMode.ALL_TRACKS) {
					return;
				}
				position = (position + size) % size;
			}
		}
		currentIndex = order == null ? position : order.get(position);
	}

	/**
	 * Builds a Playlist. A manager expands its tracks on a worker thread while the main thread may
	 * cancel it.
	 */
	public static class PlaylistBuilder {
		String id;
		String name;
		PlaylistSource source;
		ShuffleMode shuffleMode;
		RepeatMode repeatMode;
		String artworkUrl;
		String author;
		String description;
		String link;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		private boolean failed;

		PlaylistBuilder(Context context) {
		}

		PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		PlaylistBuilder fromResources(Context context, int filesArrayRes, int titlesArrayRes, int descriptionsArrayRes, int trackTypesArrayRes) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesArrayRes), resources.getStringArray(titlesArrayRes),
					resources.getStringArray(descriptionsArrayRes), resources.getStringArray(trackTypesArrayRes));
		}

		/**
		 * Adds one track per entry of the parallel arrays. A PODCAST entry's file is an RSS feed,
		 * fetched and added as one FILE track per episode; when it can't be read, build() gives
		 * null. Stops early once cancelled.
		 */
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			started = true;
			running = true;
			try {
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					AudioItem.TrackType type = parseType(trackTypes[i]);
					if (type == AudioItem.TrackType.PODCAST) {
						addEpisodes(files[i]);
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				failed = true;
			}
			return this;
		}

		private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException(feedUrl + ": HTTP " + connection.getResponseCode());
				}
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(connection.getInputStream(), null);
				AudioItem episode = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					String tag = parser.getName();
					if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
						episode = new AudioItem(null, null, null, AudioItem.TrackType.FILE);
					} else if (event == XmlPullParser.START_TAG && episode != null) {
						if ("enclosure".equals(tag)) {
							episode.uri = parser.getAttributeValue(null, "url");
						} else if ("title".equals(tag)) {
							episode.title = parser.nextText();
						} else if ("description".equals(tag)) {
							episode.description = parser.nextText();
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
						if (episode != null && episode.uri != null) {
							items.add(episode);
						}
						episode = null;
						if (isCancelled()) {
							return;
						}
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/** The built list, or null when a feed could not be read. */
		Playlist build() {
			running = false;
			if (failed) {
				return null;
			}
			Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
			playlist.id = id;
			playlist.name = name;
			playlist.artworkUrl = artworkUrl;
			playlist.author = author;
			playlist.description = description;
			playlist.link = link;
			if (shuffleMode != null) {
				playlist.shuffleMode = shuffleMode;
			}
			if (repeatMode != null) {
				playlist.repeatMode = repeatMode;
			}
			return playlist;
		}

		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		boolean isPending() {
			return !started;
		}

		boolean isRunning() {
			return running;
		}
	}

	/**
	 * Reads or writes one saved playlist file, a JSON object among the app's private files, on a
	 * manager's worker thread.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		volatile LoaderState state = LoaderState.PENDING;
		/** When the file was saved, in milliseconds since the epoch. */
		long timestamp;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException; content that is no saved
		 * playlist sets hasFailed().
		 */
		void load(Context context, String filename) throws IOException {
			setState(LoaderState.RUNNING);
			LoaderState end = LoaderState.FAILED;
			try {
				String text = read(context.openFileInput(filename));
				if (isCancelled()) {
					return;
				}
				JSONObject json = new JSONObject(text);
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json);
				end = LoaderState.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				e.printStackTrace();
			} finally {
				setState(end);
			}
		}

		Playlist createPlaylist(Context context) {
			return playlist;
		}

		/** Writes the playlist given to the constructor, stamped with the current time. */
		void save(Context context, String filename) throws IOException {
			setState(LoaderState.RUNNING);
			LoaderState end = LoaderState.FAILED;
			try {
				byte[] bytes = toJson(playlist, System.currentTimeMillis()).toString().getBytes("UTF-8");
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
				end = LoaderState.DONE;
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				setState(end);
			}
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		boolean isPending() {
			return state == LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		private void setState(LoaderState newState) {
			if (!isCancelled()) {
				state = newState;
			}
		}

		private String read(InputStream in) throws IOException {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
				return bytes.toString("UTF-8");
			} finally {
				in.close();
			}
		}

		private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items) {
				tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("type", item.type == null ? null : item.type.name())
						.put("artist", item.artist).put("album", item.album).put("year", item.year));
			}
			return new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name)
					.put("folder", playlist.folder).put("artworkUrl", playlist.artworkUrl).put("author", playlist.author)
					.put("description", playlist.description).put("link", playlist.link).put("tracks", tracks);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray tracks = json.getJSONArray("tracks");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				String type = text(track, "type");
				AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"), text(track, "description"),
						type == null ? null : AudioItem.TrackType.valueOf(type));
				item.artist = text(track, "artist");
				item.album = text(track, "album");
				item.year = text(track, "year");
				items.add(item);
			}
			Playlist playlist = new Playlist(items);
			playlist.id = text(json, "id");
			playlist.name = text(json, "name");
			playlist.folder = text(json, "folder");
			playlist.artworkUrl = text(json, "artworkUrl");
			playlist.author = text(json, "author");
			playlist.description = text(json, "description");
			playlist.link = text(json, "link");
			return playlist;
		}

		private static String text(JSONObject json, String key) {
			return json.isNull(key) ? null : json.optString(key);
		}
	}
}

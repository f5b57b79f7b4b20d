/*
 * Drives all four playlist managers with the same intents: each test loops m from 0 to 3, and
 * SCREENS and MANAGERS are index-aligned, so m picks both the action prefix and the manager class.
 * run builds a fresh IntentService, calls its onHandleIntent on the test thread, idles the main
 * looper and returns the broadcasts it sent. seed and shared reach each manager's static playlist
 * holder, whose accessor names differ by manager. Tests that expand or save call seed first, so
 * the manager holds a playlist.
 */
package com.mivorio.dev625086.app610955;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubserver.StubServer;

/** The four playlist managers, driven with the intents the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String P = "com.mivorio.dev625086.app610955.";
	private static final String EXTRA = P + "PlaylistManager.extra.";
	/**
	 * Index m of SCREENS must match index m of MANAGERS.
	 */
	private static final String[] SCREENS = {"Audio177556", "Audio177558", "Audio177566", "Audio177572"};
	@SuppressWarnings("unchecked")
	private static final Class<? extends IntentService>[] MANAGERS = new Class[] {Audio177556_PlaylistManager.class,
			Audio177558_PlaylistManager.class, Audio177566_PlaylistManager.class, Audio177572_PlaylistManager.class};
	/**
	 * One day in milliseconds, a max age that a file saved during the test always meets.
	 */
	private static final long DAY = 86400000L;

	private Application app;
	private final StringBuilder received = new StringBuilder();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String screen : SCREENS) {
			// Four screens by five names gives 20 actions, so one receiver hears every manager.
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
			}
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Each broadcast is recorded as its last action segment plus ":STATUS" when a
				// status extra is present, such as "PLAYLIST_NOT_LOADED:STALE".
				received.append(received.length() > 0 ? " " : "").append(intent.getAction().replaceAll(".*\\.", ""))
						.append(status == null ? "" : ":" + status);
			}
		}, filter);
	}

	private Intent intent(int m, String action, String file) {
		Intent intent = new Intent(P + SCREENS[m] + ".PlaylistManager.action." + action, null, app, MANAGERS[m]);
		// CANCEL is built with a null file, so it carries no FILENAME extra.
		return file == null ? intent : intent.putExtra(EXTRA + "FILENAME", file);
	}

	private Intent load(int m, String file, long maxAge) {
		return intent(m, "LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private Intent expand(int m, String file) {
		// All four managers expand the same Audio177558 arrays; SAVE_AFTER_EXPANDING is why
		// PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
		return intent(m, "EXPAND", file).putExtra(EXTRA + "FILES_RES_ID", R.array.Audio177558_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio177558_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio177558_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio177558_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private static void handle(IntentService manager, Intent intent) {
		try {
			// getDeclaredMethod finds only a method declared on the manager class itself; a
			// reflection failure becomes a test failure.
			Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
			onHandleIntent.setAccessible(true);
			onHandleIntent.invoke(manager, intent);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs one intent through a new manager and gives the broadcasts it sent. */
	private String run(int m, Intent intent) {
		received.setLength(0);
		handle(Robolectric.buildIntentService(MANAGERS[m], intent).create().get(), intent);
		ShadowLooper.idleMainLooper();
		return received.toString();
	}

	/** The empty list a screen hands its manager before EXPAND. */
	private Playlist seed(int m) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.name = SCREENS[m] + "/playlist_1";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.id = P + SCREENS[m];
		Playlist playlist = builder.build();
		// Each manager keeps its held playlist under a differently named static accessor.
		switch (m) {
			case 0: Audio177556_PlaylistManager.setCurrentPlaylist(playlist); break;
			case 1: Audio177558_PlaylistManager.setSharedPlaylist(playlist); break;
			case 2: Audio177566_PlaylistManager.setLoadedPlaylist(playlist); break;
			default: Audio177572_PlaylistManager.setSharedPlaylist(playlist);
		}
		return playlist;
	}

	private static Playlist shared(int m) {
		switch (m) {
			case 0: return Audio177556_PlaylistManager.getCurrentPlaylist();
			case 1: return Audio177558_PlaylistManager.getSharedPlaylist();
			case 2: return Audio177566_PlaylistManager.getLoadedPlaylist();
			default: return Audio177572_PlaylistManager.getSharedPlaylist();
		}
	}

	@Test
	public void loadGivesAFreshFileAndRefusesStaleMissingAndUnreadableOnes() throws Exception {
		try (OutputStream out = app.openFileOutput("bad.json", 0)) {
			// Truncated JSON, so loading it fails partway.
			out.write("{\"timestamp\":".getBytes("UTF-8"));
		}
		for (int m = 0; m < 4; m++) {
			Playlist saved = new Playlist.PlaylistBuilder(P + SCREENS[m], SCREENS[m] + "/playlist_1")
					.addTracks(new String[] {"http://localhost:8765/tone-a.wav"}, new String[] {"A"}, new String[] {"a"}, new String[] {"FILE"}).build();
			new Playlist.PlaylistLoader(saved).save(app, "saved.json");
			assertEquals("PLAYLIST_LOADED", run(m, load(m, "saved.json", DAY)));
			assertEquals(saved.id, shared(m).id);
			assertEquals("http://localhost:8765/tone-a.wav", shared(m).getItemUri(0));
			// Sleeping 3 ms makes the file older than the 1 ms max age below, so it is refused as
			// stale.
			Thread.sleep(3);
			assertEquals("PLAYLIST_NOT_LOADED:STALE", run(m, load(m, "saved.json", 1)));
			assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", run(m, load(m, "none.json", DAY)));
			assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", run(m, load(m, "bad.json", DAY)));
		}
	}

	@Test
	public void expandTurnsTheFeedIntoEpisodesAndSavesThem() {
		StubServer server = null;
		try {
			server = StubServer.start();
			// The Audio177558 arrays must count as expandable, or EXPAND would have nothing to
			// fetch.
			assertTrue(Playlist.isExpandable(app, R.array.Audio177558_track_types, R.array.Audio177558_track_files));
			for (int m = 0; m < 4; m++) {
				seed(m);
				// Expanding replaces the seeded empty list with the feed's episodes while keeping
				// the seed's id and name.
				assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", run(m, expand(m, "list.json")));
				Playlist list = shared(m);
				assertEquals(P + SCREENS[m], list.id);
				assertEquals(SCREENS[m] + "/playlist_1", list.name);
				assertEquals(3, list.size());
				assertEquals("Tone C", list.getItem(2).title);
				assertEquals("The second tone", list.getItem(1).description);
				assertEquals("http://localhost:8765/tone-c.wav", list.getItemUri(2));
				assertEquals(AudioItem.TrackType.FILE, list.getItem(0).type);
				// The list saved after expanding loads back with its three tracks.
				assertEquals("PLAYLIST_LOADED", run(m, load(m, "list.json", DAY)));
				assertEquals(3, shared(m).size());
			}
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		} finally {
			if (server != null) {
				server.stop();
			}
		}
		// With the stub server stopped the feed cannot be fetched, so every manager reports
		// ERROR_EXPANDING.
		for (int m = 0; m < 4; m++) {
			seed(m);
			assertEquals("ERROR:ERROR_EXPANDING", run(m, expand(m, "list.json")));
		}
	}

	@Test
	public void cancelDuringExpandStopsBetweenEpisodes() throws Exception {
		String feed = new String(Files.readAllBytes(Paths.get("stubs/files/podcast.rss")), "UTF-8");
		// The feed up to its first episode; the rest never comes.
		byte[] part = ("HTTP/1.0 200 OK\r\nContent-Type: application/rss+xml\r\n\r\n"
				+ feed.substring(0, feed.indexOf("</item>") + 8)).getBytes("UTF-8");
		for (int m = 0; m < 4; m++) {
			Playlist seed = seed(m);
			Intent expand = expand(m, "list.json");
			IntentService manager = Robolectric.buildIntentService(MANAGERS[m], expand).create().get();
			received.setLength(0);
			try (ServerSocket host = new ServerSocket()) {
				host.setReuseAddress(true);
				// Reusing the address lets each loop bind the stub port again right after the last
				// socket closed.
				host.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), StubServer.PORT));
				// The expansion runs on its own thread so this thread can serve the socket it
				// connects to.
				Thread worker = new Thread(() -> handle(manager, expand));
				worker.start();
				try (Socket client = host.accept()) {
					// Waits for the request, so the manager is mid-fetch when the cancel arrives.
					client.getInputStream().read(new byte[4096]);
					// The cancel is delivered before any episode is sent.
					manager.onStartCommand(intent(m, "CANCEL", null), 0, 2);
					client.getOutputStream().write(part);
					worker.join(5000);
					// The connection stays open, so the worker can only end within 5 s by stopping
					// after the first episode rather than waiting for the rest.
					assertFalse(worker.isAlive());
				}
			}
			ShadowLooper.idleMainLooper();
			assertEquals("ERROR:CANCELLED_EXPANDING", received.toString());
			// The cancelled status must also be persisted in the manager's shared preferences.
			assertEquals("CANCELLED_EXPANDING", app.getSharedPreferences(P + SCREENS[m] + ".PlaylistManager", 0).getString("STATUS", null));
			// A cancelled expansion leaves the seeded playlist object in place.
			assertSame(seed, shared(m));
		}
	}

	@Test
	public void saveWritesTheListOrReportsTheFailure() {
		// A directory under this name makes writing the file fail.
		new File(app.getFilesDir(), "folder.json").mkdirs();
		for (int m = 0; m < 4; m++) {
			Playlist list = seed(m);
			assertEquals("PLAYLIST_SAVED", run(m, intent(m, "SAVE", "list.json")));
			assertEquals("PLAYLIST_LOADED", run(m, load(m, "list.json", DAY)));
			assertEquals(list.id, shared(m).id);
			assertEquals("ERROR:ERROR_SAVING", run(m, intent(m, "SAVE", "folder.json")));
		}
	}
}

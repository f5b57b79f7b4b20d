/*
 * Tests AudioService under Robolectric by creating it, binding it with a START intent, then
 * sending player actions through onStartCommand. A local receiver records every broadcast the
 * service sends as a space-separated string of action names, with any known extras appended after
 * colons. The media-info provider installed in setUp reports each data source as 1000 ms long, so
 * idling the main looper just past a second ends a track. The helpers command and finishTrack
 * clear the record first, so each assertion sees only the broadcasts caused by that one step.
 */
package com.mivorio.dev625086.app610955;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** AudioService driven as the screens drive it: bound, then sent the player actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Package prefix from which the tests build each action, extra and class name the service and
	 * receiver exchange.
	 */
	private static final String P = "com.mivorio.dev625086.app610955.";
	/**
	 * Prefix of remote track URIs; the tests compare them with the data sources the shadowed
	 * player records.
	 */
	private static final String TONE = "http://localhost:8765/tone-";

	private Application app;
	private AudioService service;
	private final StringBuilder received = new StringBuilder();
	/**
	 * Every data source handed to the shadowed player, in order, so the last element is the track
	 * most recently opened.
	 */
	private final List<DataSource> sources = new ArrayList<DataSource>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The host's part: every data source plays for one second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			// Duration 1000 ms with no preparation delay, which is why finishTrack idles for 1001
			// ms.
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		AudioService created = Robolectric.buildService(AudioService.class).create().get();
		AudioBinder<?> binder = (AudioBinder<?>) created.onBind(new Intent(P + "audio.action.START", null, app, AudioService.class));
		// The tests act on the instance the binder refers to, as bound screens do.
		service = (AudioService) binder.serviceReference.get();
		IntentFilter filter = new IntentFilter();
		// An IntentFilter rejects intents carrying categories it lacks, so the default category is
		// added for broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps only the text after the last dot, so P + "broadcast.STATE_CHANGED" becomes
				// "STATE_CHANGED".
				String action = intent.getAction().replaceAll(".*\\.", "");
				received.append(received.length() > 0 ? " " : "").append(action);
				// Extras are appended in this fixed order; an empty value leaves a bare colon, as
				// in "NOW_PLAYING_TEXT_CHANGED:".
				for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
					if (intent.hasExtra(P + "extra." + extra)) {
						received.append(':').append(intent.getExtras().get(P + "extra." + extra));
					}
				}
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Destroying the service stops its player so nothing carries into the next test.
		service.onDestroy();
	}

	private static Playlist playlist(String... uris) {
		String[] titles = new String[uris.length];
		String[] types = new String[uris.length];
		for (int i = 0; i < uris.length; i++) {
			titles[i] = "Track " + i;
			types[i] = "FILE";
		}
		// Titles double as descriptions, and every track is typed FILE.
		return new Playlist.PlaylistBuilder(P + "Audio177556", "Audio177556/playlist_3").addTracks(uris, titles, titles, types).build();
	}

	private String command(String action, int index) {
		received.setLength(0);
		// The index extra is always sent; actions that take no index get -1.
		service.onStartCommand(new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
		// Broadcasts are queued on the main looper and reach the receiver only when it is idled.
		ShadowLooper.idleMainLooper();
		return received.toString();
	}

	private String finishTrack() {
		received.setLength(0);
		// Moving the clock 1001 ms passes the 1000 ms duration, so the shadowed player completes
		// the track and the service reacts per repeat mode.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
		return received.toString();
	}

	@Test
	public void playsAnAssetTrackThenPausesResumesAndStops() {
		service.setPlaylist(playlist("Audio177556/tone-a.wav"));
		assertEquals("TRACK_CHANGED NOW_PLAYING_TEXT_CHANGED:Track 0 STATE_CHANGED:Preparing STATE_CHANGED:Playing",
				command(service.getPlayAction(), 0));
		// A bundled asset path is opened directly, not streamed.
		assertFalse(service.isStreaming());
		// The foreground notification's content intent must reopen the screen and flag that it
		// came from the notification.
		Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(P + "Audio177556", open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
		assertEquals("STATE_CHANGED:Paused", command(service.getPauseAction(), -1));
		// Resuming a paused track gives no Preparing step, since the track stays prepared.
		assertEquals("STATE_CHANGED:Playing", command(service.getPlayAction(), 0));
		assertEquals("STATE_CHANGED:Stopped NOW_PLAYING_TEXT_CHANGED:", command(service.getStopAction(), -1));
		// Stopping clears the current item and leaves the foreground state.
		assertNull(service.getCurrentItem());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void nextAndPreviousFollowThePlayOrderAndTheEndOfATrackFollowsTheRepeatMode() {
		Playlist list = playlist(TONE + "a.wav", TONE + "b.wav", TONE + "c.wav");
		service.setPlaylist(list);
		command(service.getPlayAction(), 0);
		command(service.getNextAction(), -1);
		assertEquals(DataSource.toDataSource(TONE + "b.wav"), sources.get(sources.size() - 1));
		command(service.getPreviousAction(), -1);
		assertEquals(0, list.getCurrentIndex());

		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Switching the mode alone does not reorder; shuffle() builds the new play order.
		list.shuffle();
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		Set<Integer> visited = new HashSet<Integer>();
		// With ALL_TRACKS, three moves over three tracks must reach each index once, and each
		// opened source must match the current item.
		for (int i = 0; i < 3; i++) {
			command(service.getNextAction(), -1);
			visited.add(list.getCurrentIndex());
			assertEquals(DataSource.toDataSource(list.getItemUri(list.getCurrentIndex())), sources.get(sources.size() - 1));
		}
		assertEquals(3, visited.size());
		// Sequential order again, so the indexes expected below hold.
		list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		command(service.getPlayAction(), 1);
		// With ONE_TRACK the finished track is prepared and played again at the same index.
		assertEquals("STATE_CHANGED:Preparing STATE_CHANGED:Playing", finishTrack());
		assertEquals(1, list.getCurrentIndex());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		command(service.getPlayAction(), 2);
		// With ALL_TRACKS the end of the last track (index 2) wraps to index 0 and keeps playing.
		finishTrack();
		assertEquals(0, list.getCurrentIndex());
		assertTrue(service.isPlaying());
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		command(service.getPlayAction(), 2);
		// With repeat OFF the end of the last track stops playback and clears the text.
		assertEquals("STATE_CHANGED:Stopped NOW_PLAYING_TEXT_CHANGED:", finishTrack());
	}

	@Test
	public void aRemoteTrackPlaysFromTheCacheOrStreamsAndATrackThatFailsToOpenReportsAnError() throws Exception {
		// An empty file registered as the downloaded copy of tone-b, so only that track has a
		// local copy.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		File copy = new File(app.getFilesDir(), "tone-b.wav");
		copy.createNewFile();
		cache.setPath(TONE + "b.wav", copy.getPath());
		cache.setDownloaded(TONE + "b.wav", true);
		AudioCacheService.registerCache("audio_cache.dat", cache);
		service.setPlaylist(playlist(TONE + "a.wav", "Audio177556/missing.wav", TONE + "b.wav"));
		command(service.getPlayAction(), 0);
		assertEquals(DataSource.toDataSource(TONE + "a.wav"), sources.get(sources.size() - 1));
		// tone-a has no cached copy, so its URL itself is opened and the service reports
		// streaming.
		assertTrue(service.isStreaming());
		command(service.getPlayAction(), 2);
		assertEquals(DataSource.toDataSource(copy.getPath()), sources.get(sources.size() - 1));
		assertFalse(service.isStreaming());
		// Unregisters the cache, so the next play does not find it.
		AudioCacheService.registerCache("audio_cache.dat", null);
		// Only the tail is checked: a track that fails to open stops playback, clears the text,
		// then reports the title and exception.
		String events = command(service.getPlayAction(), 1);
		assertTrue(events, events.endsWith("STATE_CHANGED:Stopped NOW_PLAYING_TEXT_CHANGED: ERROR:Could not play Track 1 "
				+ "(java.io.FileNotFoundException: Audio177556/missing.wav)"));
		assertTrue(service.isStopped());
	}

	@Test
	public void aPlayForAListNotHeldLoadsItAndStartsOnceLoaded() throws Exception {
		Playlist saved = playlist(TONE + "a.wav", TONE + "b.wav");
		new Playlist.PlaylistLoader(saved).save(app, "Audio177556_playlist.json");
		// Runs once with a saved file and once with a file that does not exist.
		for (String file : new String[] {"Audio177556_playlist.json", "missing.json"}) {
			Intent load = Audio177556_PlaylistManager.createLoadIntent(app, file);
			Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
					.putExtra(P + "extra.TRACK_INDEX", 1)
					.putExtra(P + "extra.PLAYLIST_ID", saved.id)
					.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio177556_PlaylistManager.getActionPrefix())
					.putExtra(P + "extra.TITLE", "Track 1")
					.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, file.length(), load, 0));
			// Clearing the playlist makes the service fetch it through the load intent.
			service.setPlaylist(null);
			service.onStartCommand(play, 0, 1);
			// Until the list arrives the service already reports Preparing and shows the given
			// title.
			assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
			assertEquals("Track 1", service.getCurrentTitle());
			Intent sent = shadowOf(app).getNextStartedService();
			// The service must have fired the load intent it was given.
			assertTrue(sent.filterEquals(load));
			Audio177556_PlaylistManager manager = Robolectric.buildIntentService(Audio177556_PlaylistManager.class, sent).create().get();
			manager.onHandleIntent(sent);
			// Delivers the manager's broadcast, which makes the service start or stop.
			ShadowLooper.idleMainLooper();
			if (file.equals("missing.json")) {
				assertTrue(service.isStopped());
			} else {
				assertTrue(saved.isSameAs(service.getPlaylist()));
				// Once loaded, playback starts at the requested index 1.
				assertEquals(1, service.getPlaylist().getCurrentIndex());
				assertTrue(service.isPlaying());
				// Stopping leaves the service idle for the next file.
				command(service.getStopAction(), -1);
			}
		}
	}

	@Test
	public void seekMovesThePositionAndTellsIt() {
		service.setPlaylist(playlist(TONE + "a.wav"));
		command(service.getPlayAction(), 0);
		received.setLength(0);
		// seekTo must broadcast the new position and make getPosition report it.
		service.seekTo(400);
		ShadowLooper.idleMainLooper();
		assertEquals("POSITION_CHANGED:400", received.toString());
		assertEquals(400, service.getPosition());
	}
}

/*
 * Robolectric tests that drive the podcast and radio screen end to end through a StubServer on a
 * fixed port, which serves the feed, the tones and the stream. Each test opens the screen with
 * open(), which goes through the launcher, records the controller for teardown and runs the
 * ServiceHost so the bound services answer before any assertion. Actions go through helpers for
 * clicks, the options menu and the long-press context menu, and every helper ends with host.run().
 * Stopping and restarting the server partway through a test stands in for losing and regaining the
 * network, and tearDown destroys any screen still alive before it stops the server and the host.
 */
package com.mivorio.dev625086.app610955;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The podcast and radio screen, opened from the launcher with the stub server as its remote host. */
@RunWith(RobolectricTestRunner.class)
public class Audio177572Test {
	/**
	 * Prefix of every URL the stub server serves; expected media URLs are built from it, e.g. HOST
	 * + "tone-b.wav".
	 */
	private static final String HOST = "http://localhost:" + StubServer.PORT + "/";
	/**
	 * Titles expected in the list, in adapter order and joined by "|" as rows() joins them; the
	 * fourth entry is the live stream, which the tests reach at position 3.
	 */
	private static final String ROWS = "Tone A|Tone B|Tone C|Live tone radio";
	private Application app;
	private ServiceHost host;
	private StubServer server;
	/**
	 * Every controller open() built, so tearDown can still destroy the ones a test left running.
	 */
	private final List<ActivityController<Audio177572>> opened = new ArrayList<ActivityController<Audio177572>>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The host's part: every data source plays for one second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Started before the host and before any screen opens, so the first open can fetch the
		// feed.
		server = StubServer.start();
		host = new ServiceHost(app);
	}

	@After
	public void tearDown() {
		// Controllers a test already destroyed itself, as the first test does with its first
		// screen, are skipped.
		for (ActivityController<Audio177572> screen : opened) {
			if (!screen.get().isDestroyed()) {
				screen.pause().stop().destroy();
			}
		}
		server.stop();
		host.destroy();
	}

	/**
	 * Opens the screen as a user would: finds Audio177572's index in Activity000.SCREENS, clicks
	 * that launcher row, and builds the screen from the Intent the launcher started, so any extras
	 * the launcher adds arrive; host.run() then lets the services deliver the feed and the
	 * playback state.
	 */
	private ActivityController<Audio177572> open() {
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		int index = Arrays.asList(Activity000.SCREENS).indexOf(Audio177572.class);
		// The child index is used as the list position, which matches only while the launcher list
		// is unscrolled.
		launcher.list.performItemClick(launcher.list.getChildAt(index), index, index);
		ActivityController<Audio177572> screen = Robolectric.buildActivity(Audio177572.class, shadowOf(launcher).getNextStartedActivity()).setup();
		opened.add(screen);
		host.run();
		return screen;
	}

	/**
	 * Joins the row_title text of the children attached to the RecyclerView, so only rows that are
	 * laid out count; all four must be on screen for the result to equal ROWS.
	 */
	private static String rows(Audio177572 screen) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < screen.recyclerView.getChildCount(); i++) {
			rows.append(i > 0 ? "|" : "").append(((TextView) screen.recyclerView.getChildAt(i).findViewById(R.id.row_title)).getText());
		}
		return rows.toString();
	}

	private View row(Audio177572 screen, int position) {
		// The position is scrolled into view first because findViewHolderForAdapterPosition finds
		// only bound rows.
		screen.recyclerView.scrollToPosition(position);
		// A frame lays the list out.
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView;
	}

	private void click(Audio177572 screen, int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	private void menu(Audio177572 screen, int id) {
		shadowOf(screen).getOptionsMenu().performIdentifierAction(id, 0);
		host.run();
	}

	/** Long-presses the row and picks the context menu entry; a track-info fetch is waited for. */
	private void contextMenu(Audio177572 screen, int position, int label) throws Exception {
		row(screen, position).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		String wanted = app.getString(label);
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			if (wanted.equals(menu.getListView().getItemAtPosition(i).toString())) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		host.run();
		if (screen.metadataTask != null) {
			screen.metadataTask.get(10, TimeUnit.SECONDS);
			host.run();
		}
	}

	/**
	 * Hidden views count as an empty string, so a concatenation such as "Tone B|Tone
	 * maker||2001|..." shows the hidden album field as an empty slot.
	 */
	private static String shown(int id) {
		TextView view = ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	private String title(Audio177572 screen) {
		return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
	}

	@Test
	public void firstOpenExpandsTheFeedLaterOpensLoadItAndRefreshFetchesAgain() throws Exception {
		ActivityController<Audio177572> first = open();
		assertEquals(ROWS, rows(first.get()));
		assertEquals(PlaylistStatus.SAVED, Audio177572_PlaylistManager.getStatus(first.get()));
		first.pause().stop().destroy();
		server.stop();

		Audio177572 screen = open().get();
		assertEquals(ROWS, rows(screen));
		Playlist loaded = Audio177572_PlaylistManager.getSharedPlaylist();
		Menu menu = shadowOf(screen).getOptionsMenu();
		menu.performIdentifierAction(R.id.refresh, 0);
		// Checked before host.run(), while the fetch is still pending.
		assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
		host.run();
		// The feed can't be had now: the progress stops, and the list stays.
		assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
		assertEquals(ROWS, rows(screen));

		server = StubServer.start();
		menu(screen, R.id.refresh);
		assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
		assertNotSame(loaded, Audio177572_PlaylistManager.getSharedPlaylist());
		assertEquals(ROWS, rows(screen));
	}

	@Test
	public void playsEpisodesAndTheStreamWithTheControls() {
		// The episode seek lands on 600 because the media shadow gives every source a 1000 ms
		// duration. The live row reports a duration of -1, and a seek on it leaves the position
		// below 600.
		Audio177572 screen = open().get();
		AudioService service = host.audioService;
		row(screen, 0).performClick();
		host.run();
		assertEquals("Playing Tone A", service.getPlaybackState() + " " + title(screen));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		click(screen, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(screen, R.id.play);
		click(screen, R.id.next);
		assertEquals("Playing Tone B", service.getPlaybackState() + " " + title(screen));
		click(screen, R.id.prev);
		assertEquals("Tone A", service.getCurrentItem().title);

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser set to true, the way a drag would call it.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
		host.run();
		assertEquals(600, seekBar.getProgress());
		row(screen, 3).performClick();
		host.run();
		assertEquals("Playing Live tone radio -1", service.getPlaybackState() + " " + title(screen) + " " + service.getDuration());
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
		host.run();
		assertTrue(service.getPosition() < 600);

		click(screen, R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// Two taps are needed: ALL_TRACKS is only checked after the second tap.
		click(screen, R.id.indicator_repeat);
		click(screen, R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		menu(screen, R.id.stop);
		// The stop menu item clears the player title to the no_track text.
		assertEquals("Stopped " + app.getString(R.string.no_track), service.getPlaybackState() + " " + title(screen));
	}

	@Test
	public void trackInfoOfTheStreamAndOfAnEpisodeAndOfAStreamThatFailedBefore() throws Exception {
		// The retriever shadow supplies the artist and the year for tone-b. Album metadata is not
		// added, so album_text is expected to be hidden.
		ShadowMediaMetadataRetriever.addMetadata(HOST + "tone-b.wav", METADATA_KEY_ARTIST, "Tone maker");
		ShadowMediaMetadataRetriever.addMetadata(HOST + "tone-b.wav", METADATA_KEY_YEAR, "2001");
		Audio177572 screen = open().get();
		contextMenu(screen, 3, R.string.audio_context_menu_track_info);
		assertEquals("Live tone radio\n\ntone-a", shown(R.id.title_text));
		// The shown text is passed as the failure message, so a mismatch prints it.
		assertTrue(shown(R.id.shoutcast_text), shown(R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));

		contextMenu(screen, 1, R.string.audio_context_menu_track_info);
		assertEquals("Tone B|Tone maker||2001|The second tone", shown(R.id.title_text) + "|" + shown(R.id.artist_text) + "|"
				+ shown(R.id.album_text) + "|" + shown(R.id.year_text) + "|" + shown(R.id.description_text));

		// With the server down, the stream's track info has an empty shoutcast field and falls
		// back to the feed description. The repeat after restarting the server expects the same
		// text.
		server.stop();
		String titleAndDescription = "Live tone radio||A tone played in a loop, live.";
		contextMenu(screen, 3, R.string.audio_context_menu_track_info);
		assertEquals(titleAndDescription, shown(R.id.title_text) + "|" + shown(R.id.shoutcast_text) + "|" + shown(R.id.description_text));
		// Once failed, the station is not asked again, even when it is back.
		server = StubServer.start();
		contextMenu(screen, 3, R.string.audio_context_menu_track_info);
		assertEquals(titleAndDescription, shown(R.id.title_text) + "|" + shown(R.id.shoutcast_text) + "|" + shown(R.id.description_text));
	}

	@Test
	public void setsAnEpisodeAsEachSoundRefusesTheStreamAndShares() throws Exception {
		// Write permission and mounted external storage are set so that setting a sound can write
		// its file.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Audio177572 screen = open().get();
		int[] labels = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		ShadowContentResolver resolver = shadowOf(app.getContentResolver());
		for (int i = 0; i < types.length; i++) {
			contextMenu(screen, 0, labels[i]);
			// Each pass adds exactly one insert, so insert i belongs to label i. For example, the
			// second pass reads insert 1 for the notification sound.
			assertEquals("Tone A", resolver.getInsertStatements().get(i).getContentValues().getAsString(MediaStore.MediaColumns.TITLE));
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
		}
		contextMenu(screen, 3, R.string.audio_context_menu_alarm_sound);
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		// Still 3: the refused stream added no MediaStore row.
		assertEquals(3, resolver.getInsertStatements().size());

		contextMenu(screen, 0, R.string.audio_context_menu_share);
		assertEquals("Listening to Tone A " + HOST + "tone-a.wav", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// The stream is played first so that the options-menu share reports the current item,
		// which uses the stream URL.
		row(screen, 3).performClick();
		host.run();
		menu(screen, R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND + " Listening to Live tone radio " + HOST + "stream", share.getAction() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	@Config(qualifiers = "h320dp")
	public void aConfigurationChangeBringsBackTheListTheOpenDialogAndThePosition() throws Exception {
		ActivityController<Audio177572> controller = open();
		Audio177572 screen = controller.get();
		screen.recyclerView.scrollToPosition(3);
		host.run();
		assertEquals(3, screen.layoutManager.findFirstCompletelyVisibleItemPosition());
		contextMenu(screen, 3, R.string.audio_context_menu_track_info);

		// recreate() tears the activity down and builds a new one. The list, the scroll position
		// and the open track-info dialog must come back, with the dialog owned by the new
		// instance.
		screen = controller.recreate().get();
		host.run();
		assertEquals(4, screen.recyclerView.getAdapter().getItemCount());
		assertEquals(3, screen.layoutManager.findFirstCompletelyVisibleItemPosition());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing() && dialog.getOwnerActivity() == screen);
		assertEquals("Live tone radio\n\ntone-a", shown(R.id.title_text));
	}

	@Test
	public void theCacheSyncPassOnReturnStopsARowLeftStreaming() {
		ActivityController<Audio177572> controller = open();
		String episode = HOST + "tone-b.wav";
		host.cacheService.setItemStatus(episode, CacheItem.CacheState.STREAMING);
		controller.pause().stop();
		PausedExecutorService background = new PausedExecutorService();
		// Later AsyncTasks queue on this executor, so the sync pass started by the restart waits
		// until runAll().
		ShadowPausedAsyncTask.overrideExecutor(background);
		controller.restart().start().resume();
		// The first run delivers the lifecycle work, and the second run after runAll() delivers
		// the task's results to the screen.
		host.run();
		background.runAll();
		host.run();
		assertEquals(CacheItem.CacheState.STOPPED, host.cacheService.getItem(episode).state);
		assertEquals("stopped", ((TextView) row(controller.get(), 1).findViewById(R.id.row_status)).getText().toString());
	}
}

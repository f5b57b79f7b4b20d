/*
 * Drives the Audio177556 screen the way a user would. open() taps the launcher entry and builds
 * the screen from the intent it started. After each action host.run() lets the ServiceHost carry
 * out the service work the screen asked for, and every screen opened is torn down in tearDown.
 * Timing comes from Robolectric's main looper, and each track's ten-second length comes from the
 * media info provider set up in setUp.
 */
package com.mivorio.dev625086.app610955;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The Audio177556 screen, opened from the launcher with Android's part played by ServiceHost. */
@RunWith(RobolectricTestRunner.class)
public class Audio177556Test {
	/**
	 * Group ids of the row context menu entries; the telephony test also sees a group 3 among
	 * them.
	 */
	private static final int TRACK_INFO = 6, RINGTONE = 1, NOTIFICATION = 2, SHARE = 4;
	private Application app;
	private ServiceHost host;
	private ActivityController<Audio177556> controller;
	/**
	 * Every screen a test opens is listed here so that tearDown can destroy it, including screens
	 * opened from a notification intent.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The host's part: each track plays for ten seconds, and asset descriptors are named by
		// their place in the package.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// Asset descriptors are named "asset@" plus their offset, so the metadata registered for
		// an asset in a test matches what the screen's retriever opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		host = new ServiceHost(app);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> screen : opened) {
			// Each screen is paused, stopped and destroyed in lifecycle order before the host
			// goes, so no screen stays bound to a destroyed service.
			screen.pause().stop().destroy();
		}
		host.destroy();
		// Resets the descriptor transform, so it doesn't carry into other tests.
		DataSource.reset();
	}

	/** Taps the screen's entry in the launcher and opens what it starts. */
	private Audio177556 open() {
		Activity000 launcher = Robolectric.setupActivity(Activity000.class);
		// Position 1 of the launcher list is this screen's entry.
		shadowOf(launcher.list).performItemClick(1);
		// The screen is built from the very intent the launcher started, extras included.
		controller = Robolectric.buildActivity(Audio177556.class, shadowOf(launcher).getNextStartedActivity()).setup();
		opened.add(controller);
		host.run();
		return controller.get();
	}

	private static View row(Activity screen, int index) {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// Only rows the RecyclerView has laid out have a view holder; for other positions this
		// lookup gives null.
		return recycler.findViewHolderForAdapterPosition(index).itemView;
	}

	private void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static ContextMenuBuilder contextMenu(Activity screen, int index) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, index).createContextMenu(menu);
		return menu;
	}

	private void contextItem(Activity screen, int index, int group) {
		ContextMenuBuilder menu = contextMenu(screen, index);
		// The first entry of the wanted group is chosen and the host is run, so any service the
		// entry started finishes before the test goes on; no such entry fails the test.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				screen.onContextItemSelected(menu.getItem(i));
				host.run();
				return;
			}
		}
		fail("no context menu entry " + group);
	}

	/** Runs the main looper until the track-info dialog is up, while its fetch runs in the background. */
	private static View trackInfoDialog() throws InterruptedException {
		// Up to 500 rounds of 10 ms, about five seconds. Sleeping lets the background fetch thread
		// go on, and idling the main looper delivers its result and shows the dialog. Checking for
		// title_text skips other dialogs.
		for (int i = 0; i < 500; i++) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
				return dialog.getWindow().getDecorView();
			}
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		throw new AssertionError("no track info dialog");
	}

	/** Whether the app may write system settings, as the user chose in the settings screen. */
	private void setCanWrite(boolean allowed) {
		// MODE_ERRORED makes the write-settings check fail, as if the user had said no.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** The row's status starts with the playback state; a cache state may follow. */
	private static void assertStatus(String state, View row) {
		// The actual status is the failure message, so a mismatch shows what the row said.
		assertTrue(text(row, R.id.row_status), text(row, R.id.row_status).startsWith(state));
	}

	private static void idleFor(long millis) {
		// Moves the main looper's clock forward and runs every task that falls due within that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void opensWithItsTitleTracksAndControls() {
		Audio177556 screen = open();
		assertEquals("Audio playlist", screen.getSupportActionBar().getTitle());
		assertEquals("Tone A", text(row(screen, 0), R.id.row_title));
		assertEquals("Tone B", text(row(screen, 1), R.id.row_title));
		assertEquals("Live tone radio", text(row(screen, 2), R.id.row_title));
		assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void aTappedRowPlaysPausesResumesAndStops() {
		Audio177556 screen = open();
		row(screen, 1).performClick();
		host.run();
		assertTrue(host.audioService.isPlaying());
		assertEquals("Tone B", text(screen.getWindow().getDecorView(), R.id.track_title));
		// The provider gives each track 10000 ms, shown as 0:10 and used as the seek bar's
		// maximum.
		assertEquals("0:10", text(screen.getWindow().getDecorView(), R.id.time_total));
		assertEquals(10000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertStatus("Playing", row(screen, 1));
		idleFor(3500);
		// 3500 ms is 3 whole seconds, so the position reads 0:03.
		assertEquals("0:03", text(screen.getWindow().getDecorView(), R.id.time_current));

		click(screen, R.id.pause);
		assertTrue(host.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// While paused the current time blinks: hidden after 500 ms, shown again after another 500
		// ms.
		idleFor(500);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		idleFor(500);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		click(screen, R.id.play);
		assertTrue(host.audioService.isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		host.run();
		assertTrue(host.audioService.isStopped());
		assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void anotherRowTappedWhilePausedPlaysFromItsStart() {
		Audio177556 screen = open();
		row(screen, 1).performClick();
		host.run();
		idleFor(3500);
		click(screen, R.id.pause);
		row(screen, 0).performClick();
		host.run();
		assertTrue(host.audioService.isPlaying());
		assertEquals("Tone A", host.audioService.getCurrentTitle());
		assertEquals("Tone A", text(screen.getWindow().getDecorView(), R.id.track_title));
		// The new track starts from 0, within 100 ms, and not from Tone B's paused place at 3.5 s.
		assertEquals(0, host.audioService.getPosition(), 100);
		click(screen, R.id.next);
		assertEquals("Tone B", host.audioService.getCurrentTitle());
	}

	@Test
	public void previousAndNextMoveThroughTheList() {
		// While the service holds another list, they only move this list's current-track mark.
		Playlist other = new Playlist.PlaylistBuilder("other", "other").addTracks(new String[] { "x.wav" },
				new String[] { "X" }, new String[] { "" }, new String[] { "FILE" }).build();
		host.audioService.setPlaylist(other);
		Audio177556 screen = open();
		// With no current track, the first next marks row 0 and the second moves on to row 1. The
		// rows stay Stopped because the service plays another list.
		click(screen, R.id.next);
		assertTrue(text(row(screen, 0), R.id.row_status).startsWith("Stopped"));
		click(screen, R.id.next);
		assertTrue(text(row(screen, 1), R.id.row_status).startsWith("Stopped"));
		assertEquals(Typeface.NORMAL, ((TextView) row(screen, 0).findViewById(R.id.row_title)).getTypeface().getStyle());
		assertEquals(Typeface.BOLD, ((TextView) row(screen, 1).findViewById(R.id.row_title)).getTypeface().getStyle());
		assertFalse(host.audioService.isPlaying());

		// Play starts the marked track, Tone B; one next reaches the stream at index 2, and two
		// previous go back to Tone A.
		click(screen, R.id.play);
		assertEquals("Tone B", host.audioService.getCurrentTitle());
		click(screen, R.id.next);
		assertEquals("Live tone radio", text(screen.getWindow().getDecorView(), R.id.track_title));
		click(screen, R.id.prev);
		click(screen, R.id.prev);
		assertEquals("Tone A", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertTrue(host.audioService.isPlaying());
	}

	@Test
	public void shuffleAndRepeatSwitchKeepAndReachTheService() {
		Audio177556 screen = open();
		ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
		ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		// The shuffle button's filter before any tap, to show that switching changes it.
		android.graphics.ColorFilter inactive = shuffle.getColorFilter();
		android.content.SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev625086.app610955.AudioActivity", Context.MODE_PRIVATE);

		click(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertNotSame(inactive, shuffle.getColorFilter());
		// Both modes are kept by name in the screen's preferences and passed on to the service.
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());

		click(screen, R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());

		// Choosing all tracks from the menu replaces the single-track icon with the plain repeat
		// icon.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		Audio177556 screen = open();
		row(screen, 0).performClick();
		host.run();
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The change is sent as if from the user's finger, the path that seeks; 7000 ms is shown
		// as 0:07.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
		ShadowLooper.idleMainLooper();
		assertEquals(7000, host.audioService.getPosition(), 100);
		assertEquals(7000, seekBar.getProgress());
		assertEquals("0:07", text(screen.getWindow().getDecorView(), R.id.time_current));
	}

	@Test
	public void trackInfoShowsTagsStationStatusOrTheItemAlone() throws Exception {
		// Tags are registered for the asset's data source before the screen opens, so the
		// track-info fetch finds them.
		AssetFileDescriptor fd = app.getAssets().openFd("Audio177556/tone-a.wav");
		DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sines");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		Audio177556 screen = open();

		contextItem(screen, 0, TRACK_INFO);
		View info = trackInfoDialog();
		assertEquals("Tone A", text(info, R.id.title_text));
		assertEquals("The Tones", text(info, R.id.artist_text));
		assertEquals("Sines", text(info, R.id.album_text));
		assertEquals("2024", text(info, R.id.year_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		ShadowDialog.getLatestDialog().dismiss();

		// No server is running yet, so the stream's station status fails and its line stays
		// hidden.
		contextItem(screen, 2, TRACK_INFO);
		View stationDown = trackInfoDialog();
		assertEquals(View.GONE, stationDown.findViewById(R.id.shoutcast_text).getVisibility());
		ShadowDialog.getLatestDialog().dismiss();
		StubServer server = StubServer.start();
		try {
			// The stream failed before, so only its title and description show.
			contextItem(screen, 2, TRACK_INFO);
			View remembered = trackInfoDialog();
			assertEquals("Live tone radio", text(remembered, R.id.title_text));
			assertEquals("A tone played in a loop, live.", text(remembered, R.id.description_text));
			assertEquals(View.GONE, remembered.findViewById(R.id.shoutcast_text).getVisibility());
			ShadowDialog.getLatestDialog().dismiss();

			// A new screen has no memory of the earlier failure, so it asks the now running server
			// and shows the station's status.
			opened.remove(controller);
			controller.pause().stop().destroy();
			Audio177556 fresh = open();
			contextItem(fresh, 2, TRACK_INFO);
			View station = trackInfoDialog();
			assertTrue(text(station, R.id.title_text).endsWith("tone-a"));
			assertTrue(text(station, R.id.shoutcast_text).contains("The station is online"));
			assertTrue(text(station, R.id.shoutcast_text).contains("Bitrate: 64 kbps"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void ringtoneWithPermissionsIsSet() {
		// Storage is mounted, the app may write settings and it has storage permission, so the
		// entry goes straight to the service.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setCanWrite(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio177556 screen = open();
		contextItem(screen, 0, RINGTONE);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void ringtoneWithoutPermissionsAsksForThem() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setCanWrite(false);
		// With the rationale flag set, the screen explains each permission in a dialog before
		// asking.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		Audio177556 screen = open();
		contextItem(screen, 1, NOTIFICATION);
		AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.write_settings_permission_request), text(settings.getWindow().getDecorView(), android.R.id.message));
		settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The first dialog leads to the system's write-settings page, opened for a result.
		Intent manage = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, manage.getAction());

		setCanWrite(true);
		shadowOf(screen).receiveResult(manage, Activity.RESULT_OK, null);
		AlertDialog storage = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.file_save_permission_request), text(storage.getWindow().getDecorView(), android.R.id.message));
		storage.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Once write settings is allowed, the storage request goes out with request code 2, which
		// the result below answers.
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A granted result, code 0, lets the screen start the service, and host.run() lets it set
		// the notification sound.
		screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
		host.run();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void withoutTelephonyTheRingtoneEntryIsLeftOut() {
		Audio177556 screen = open();
		// With telephony the ringtone entry is the second entry of the menu.
		assertEquals(RINGTONE, contextMenu(screen, 0).getItem(1).getGroupId());
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		ContextMenuBuilder menu = contextMenu(screen, 0);
		List<Integer> groups = new ArrayList<Integer>();
		for (int i = 0; i < menu.size(); i++) {
			groups.add(menu.getItem(i).getGroupId());
		}
		// A device with no phone type drops the ringtone group 1 and keeps the rest in order.
		assertEquals("[6, 2, 3, 4]", groups.toString());
	}

	@Test
	public void shareSendsTheNowPlayingText() {
		Audio177556 screen = open();
		row(screen, 0).performClick();
		host.run();
		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to Tone A", shared.getStringExtra(Intent.EXTRA_TEXT));

		// For the stream the shared text ends with its address.
		contextItem(screen, 2, SHARE);
		assertEquals("Listening to Live tone radio http://localhost:8765/stream",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aConfigurationChangeKeepsTheDialogAndThePlace() throws Exception {
		Audio177556 screen = open();
		row(screen, 1).performClick();
		host.run();
		contextItem(screen, 1, TRACK_INFO);
		assertEquals("Tone B", text(trackInfoDialog(), R.id.title_text));

		// Recreating the screen must bring back the open track-info dialog, now owned by the new
		// screen, and keep the playing row and title.
		controller.recreate();
		host.run();
		Audio177556 again = controller.get();
		assertNotSame(screen, again);
		assertEquals("Tone B", text(trackInfoDialog(), R.id.title_text));
		assertSame(again, ShadowDialog.getLatestDialog().getOwnerActivity());
		assertStatus("Playing", row(again, 1));
		assertEquals("Tone B", text(again.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void thePlaybackNotificationOpensThisScreen() {
		Audio177556 screen = open();
		row(screen, 0).performClick();
		host.run();
		// The intent saved in the foreground notification's content intent is what a tap would
		// start.
		Intent tap = shadowOf(shadowOf(host.audioService).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Audio177556.class.getName(), tap.getComponent().getClassName());
		ActivityController<Audio177556> fromNotification = Robolectric.buildActivity(Audio177556.class, tap).setup();
		opened.add(fromNotification);
		host.run();
		// A screen opened from the notification shows the track the service is already playing.
		assertEquals("Tone A", text(fromNotification.get().getWindow().getDecorView(), R.id.track_title));
		assertStatus("Playing", row(fromNotification.get(), 0));
	}
}

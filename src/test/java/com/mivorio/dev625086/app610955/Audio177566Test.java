/*
 * Drives the remote-files screen as a user would, with ServiceHost running the audio and cache
 * services. setUp starts the stub server, runs AsyncTasks inline, puts the device on Wi-Fi and
 * opens the screen, so each test begins with it showing. Every source the player prepares is
 * logged to played and reports 100 s. Tests tell streaming from local playback by the last entry
 * in played. Downloads go straight through the cache service's start command. restart() and
 * reopening show what the cache service's sync pass changed; tearDown clears the cache
 * registration and DataSource state.
 */
package com.mivorio.dev625086.app610955;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import stubserver.StubServer;

/** The remote-files screen as a user meets it: opened from the launcher, its services bound through a ServiceHost. */
@RunWith(RobolectricTestRunner.class)
public class Audio177566Test {
	/**
	 * Package prefix for the cache service's action and extra names.
	 */
	private static final String P = "com.mivorio.dev625086.app610955.";
	/**
	 * Base URL of the stub server; remote tracks are this plus a file name.
	 */
	private static final String HOST = "http://localhost:" + StubServer.PORT + "/";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One entry per prepared source, in order, so the last entry is the source currently loaded.
	 */
	private final List<DataSource> played = new ArrayList<DataSource>();
	private StubServer server;
	private ServiceHost host;
	private ActivityController<Audio177566> controller;
	private Audio177566 screen;

	@Before
	public void setUp() throws IOException {
		server = StubServer.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every track lasts 100 s; the device is on Wi-Fi, where the cache keeps its files.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// 100000 ms is the total "1:40" that the seek test expects.
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(100000, 0);
		});
		// Starts on Wi-Fi; one test switches to mobile before a restart to see how the sync pass
		// treats downloads.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		host = new ServiceHost(app);
		open();
	}

	/** Taps the screen's entry in the launcher and opens what it starts. */
	private void open() {
		Activity000 launcher = Robolectric.setupActivity(Activity000.class);
		// The item position is looked up in SCREENS, so the test follows the launcher's order.
		shadowOf(launcher.list).performItemClick(Arrays.asList(Activity000.SCREENS).indexOf(Audio177566.class));
		controller = Robolectric.buildActivity(Audio177566.class, shadowOf(launcher).getNextStartedActivity()).setup();
		screen = controller.get();
		host.run();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		host.destroy();
		// Clears the cache registered under this name through a static call, so one test's cache
		// doesn't carry into the next.
		AudioCacheService.registerCache("audio_cache.dat", null);
		// Resets Robolectric's DataSource state, including the file-descriptor transform set in
		// the track-info test.
		DataSource.reset();
		server.stop();
	}

	private View row(int index) {
		// findViewByPosition gives null for a row not laid out; at the default height all three
		// are.
		return screen.recyclerView.getLayoutManager().findViewByPosition(index);
	}

	private String rows() {
		StringBuilder texts = new StringBuilder();
		// Iterates the adapter's count and leaves a trailing " | ", as in "Remote tone A | Remote
		// tone B | Tone C | ".
		for (int i = 0; i < screen.recyclerView.getAdapter().getItemCount(); i++) {
			texts.append(((TextView) row(i).findViewById(R.id.row_title)).getText()).append(" | ");
		}
		return texts.toString();
	}

	private String status(int index) {
		return ((TextView) row(index).findViewById(R.id.row_status)).getText().toString();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void tapRow(int index) {
		row(index).performClick();
		host.run();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		host.run();
	}

	/** Long-presses a row and picks the context menu entry with that label. */
	private void contextMenu(int index, int label) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Matches by the localized label; there is no break, and host.run() is called once
			// after the loop.
			if (item.getTitle().toString().equals(screen.getString(label))) {
				screen.onContextItemSelected(item);
			}
		}
		host.run();
	}

	private void download(String url) {
		// Calls onStartCommand directly with the DOWNLOAD action and the URL extra, start id 1;
		// host.run() lets the download finish.
		host.cacheService.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url), 0, 1);
		host.run();
	}

	/** The visible texts of the open track-info dialog. */
	private static String trackInfo() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog no longer showing gets a "closed " prefix, so an unexpected close shows in the
		// failed assertion.
		StringBuilder texts = new StringBuilder(dialog.isShowing() ? "" : "closed ");
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text}) {
			TextView view = (TextView) dialog.findViewById(id);
			// Only visible fields are joined, so a tag without metadata drops out of the string.
			if (view.getVisibility() == View.VISIBLE) {
				texts.append(view.getText()).append(" | ");
			}
		}
		return texts.toString();
	}

	private void writeSettings(int mode) {
		// Sets the write-settings app op for this app's uid, letting a test refuse and then allow
		// it.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	private void restart() {
		// Cycles the same activity through stop and resume without destroying it, so a resume-time
		// sync pass runs.
		controller.pause().stop().restart().resume();
		host.run();
	}

	@Test
	public void opensFromTheLauncherWithItsThreeTracks() {
		assertEquals("Remote audio files", screen.getSupportActionBar().getTitle());
		assertEquals("Remote tone A | Remote tone B | Tone C | ", rows());
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void aRemoteTrackStreamsThenPlaysFromItsDownloadAndTheSyncPassNoticesTheFileIsGone() {
		String url = HOST + "tone-a.wav";
		tapRow(0);
		// The last prepared source is the URL itself, meaning the track streams.
		assertEquals(DataSource.toDataSource(url), played.get(played.size() - 1));
		assertTrue(host.audioService.isStreaming());
		download(url);
		// The cache item's path is the local copy that the next tap must play instead of the URL.
		String copy = host.cacheService.getItem(url).path;
		tapRow(0);
		assertEquals(DataSource.toDataSource(copy), played.get(played.size() - 1));
		assertFalse(host.audioService.isStreaming());
		assertTrue(status(0), status(0).endsWith("downloaded"));

		menu(R.id.stop);
		// Deleting the copy outside the cache service leaves the item stale until the sync pass on
		// restart unpins it.
		new File(copy).delete();
		restart();
		assertFalse(host.cacheService.getItem(url).pinned);
		tapRow(0);
		assertTrue(host.audioService.isStreaming());
		menu(R.id.stop);
		restart();
		// The second restart brings the row status up to date, so "downloaded" is gone.
		assertFalse(status(0), status(0).contains("downloaded"));
	}

	@Test
	public void aRowReadsDownloadedNoMoreOnceTheSyncPassFindsItsFileGone() {
		String url = HOST + "tone-a.wav";
		download(url);
		tapRow(0);
		menu(R.id.stop);
		// The status reads state and download flag joined by " · ".
		assertEquals("Stopped · downloaded", status(0));
		new File(host.cacheService.getItem(url).path).delete();
		// Destroys and reopens rather than restarting, so the status comes from a fresh screen.
		controller.pause().stop().destroy();
		open();
		assertEquals("Stopped", status(0));
	}

	@Test
	public void theControlsPlayPauseStopMoveSeekShuffleAndRepeat() {
		tapRow(2);
		assertTrue(host.audioService.isPlaying());
		assertEquals("Tone C", text(R.id.track_title));
		click(R.id.pause);
		assertTrue(host.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(host.audioService.isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// 61000 ms gives 61000 / 1000 = 61 s, shown as "1:01" against a total of "1:40".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
		host.run();
		assertEquals(61, host.audioService.getPosition() / 1000);
		assertEquals("1:01 1:40", text(R.id.time_current) + " " + text(R.id.time_total));
		// Prev from Tone C loads Tone B, whose remote URL is the last prepared source.
		click(R.id.prev);
		assertEquals(DataSource.toDataSource(HOST + "tone-b.wav"), played.get(played.size() - 1));
		click(R.id.next);
		assertEquals("Tone C", host.audioService.getCurrentTitle());
		menu(R.id.stop);
		assertTrue(host.audioService.isStopped());

		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
		// The menu sets repeat to all and shuffle off; the preferences are then compared through a
		// TreeMap, whose sorted keys give a stable string.
		menu(R.id.repeat_mode_all);
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
		assertEquals("{PLAYLIST_MODE=SEQUENTIAL, REPEAT_MODE=ALL_TRACKS}",
				new TreeMap<String, Object>(app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).getAll()).toString());
	}

	@Test
	public void trackInfoShowsTheTagsOfARemoteFileAndOfTheAsset() throws IOException {
		ShadowMediaMetadataRetriever.addMetadata(HOST + "tone-b.wav", METADATA_KEY_ARTIST, "Remote artist");
		// Gives sources built from a file descriptor a readable form, so the asset's source can
		// carry metadata like a URL does.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		AssetFileDescriptor fd = app.getAssets().openFd("Audio177566/tone-c.wav");
		// Built from the same descriptor, offset and length as the asset, so it matches the source
		// the screen reads for Tone C.
		DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Asset album");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "1999");
		contextMenu(1, R.string.audio_context_menu_track_info);
		// The remote track shows its title, the artist added above and its description; album and
		// year have no metadata and are hidden.
		assertEquals("Remote tone B | Remote artist | A short tone in C sharp, from the audio host. | ", trackInfo());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The first dialog is closed with its positive button before the asset's dialog opens.
		contextMenu(2, R.string.audio_context_menu_track_info);
		assertEquals("Tone C | Asset album | 1999 | A short tone in E. | ", trackInfo());
	}

	@Test
	public void setsRemoteTracksAndTheAssetAsSoundsAndShares() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Row 0 is copied from the running server; row 1 is downloaded and the server is then
		// stopped, so its alarm copy must come from the cache; row 2 is the bundled asset.
		contextMenu(0, R.string.audio_context_menu_ringtone);
		download(HOST + "tone-b.wav");
		server.stop();
		contextMenu(1, R.string.audio_context_menu_alarm_sound);
		contextMenu(2, R.string.audio_context_menu_notification_sound);
		// Each copy is 4044 bytes, the full tone file.
		assertEquals(4044, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone-a.wav").length());
		assertEquals(4044, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone-b.wav").length());
		assertEquals(4044, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone-c.wav").length());

		contextMenu(1, R.string.audio_context_menu_share);
		// A remote track's share text ends with its URL; the asset's share text has only the
		// title.
		assertEquals("Listening to Remote tone B " + HOST + "tone-b.wav", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		tapRow(2);
		menu(R.id.share);
		assertEquals("Listening to Tone C", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aConfigurationChangeBringsBackTheListTheDialogAndThePosition() {
		ShadowMediaMetadataRetriever.addMetadata(HOST + "tone-a.wav", METADATA_KEY_YEAR, "2001");
		tapRow(0);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The seek and the open dialog must both survive recreate(); screen is reassigned
		// afterwards because recreate() makes a new activity.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
		contextMenu(0, R.string.audio_context_menu_track_info);
		controller.recreate();
		screen = controller.get();
		host.run();
		assertEquals("Remote tone A | Remote tone B | Tone C | ", rows());
		assertEquals("Remote tone A | 2001 | A short tone in A, from the audio host. | ", trackInfo());
		// getProgress() is in milliseconds, so 61000 / 1000 = 61.
		assertEquals(61, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);
		assertEquals("Remote tone A 1:01", text(R.id.track_title) + " " + text(R.id.time_current));
	}

	@Test
	public void withoutPermissionsTheDialogsLeadToTheRequestsAndAPhonelessDeviceOffersNoRingtone() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With the write-settings op refused, the alarm entry shows the explanation dialog first.
		writeSettings(AppOpsManager.MODE_ERRORED);
		contextMenu(2, R.string.audio_context_menu_alarm_sound);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		// The settings screen is started for a result with request code 50.
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS 50", settings.intent.getAction() + " " + settings.requestCode);
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		// Once settings returns, storage permission is requested with request code 3.
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Delivers the grant for request 3, after which the alarm copy is written.
		screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		host.run();
		assertEquals(4044, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone-c.wav").length());

		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(0).createContextMenu(menu);
		// Without telephony the row keeps four entries, none of them the ringtone one.
		assertEquals(4, menu.size());
		for (int i = 0; i < menu.size(); i++) {
			assertFalse(menu.getItem(i).getTitle().equals(screen.getString(R.string.audio_context_menu_ringtone)));
		}
	}

	@Test
	public void offWifiTheSyncPassDropsDownloadsFromPlayAndResumesQueuedOnes() {
		download(HOST + "tone-a.wav");
		// Marks tone-b as queued, so the sync pass has a queued download to resume.
		host.cacheService.setItemStatus(HOST + "tone-b.wav", CacheItem.CacheState.QUEUED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// The restart's sync pass on mobile unpins tone-a's download and downloads the queued
		// tone-b.
		restart();
		assertFalse(host.cacheService.getItem(HOST + "tone-a.wav").pinned);
		assertEquals(CacheItem.CacheState.DOWNLOADED, host.cacheService.getItem(HOST + "tone-b.wav").state);
	}
}

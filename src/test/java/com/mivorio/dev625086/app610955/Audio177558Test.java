/*
 * Drives the podcast screen end to end under Robolectric, with AsyncTasks run inline and every
 * media file reporting 60 s. Each test opens the screen through the launcher and calls host.run()
 * so the started services finish their work. It then checks the rows, the player, the dialogs, the
 * system sounds and the playlist manager's broadcasts. The field receiver turns each broadcast
 * into a compact trace token such as "PLAYLIST_NOT_LOADED:busy", which tests compare as one
 * string. Some tests stop the stub server partway to make the feed unreachable. tearDown reads
 * controller, so each test must call open() first.
 */
package com.mivorio.dev625086.app610955;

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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;

import stubserver.StubServer;

/** The podcast screen opened from the launcher, with ServiceHost playing Android's part and the stub server as the feed's host. */
@RunWith(RobolectricTestRunner.class)
public class Audio177558Test {
	/**
	 * Package prefix from which the manager's broadcast action names are built in open().
	 */
	private static final String P = "com.mivorio.dev625086.app610955.";
	/**
	 * Base URL of the stub server; expected track URIs are this plus a file name, e.g. HOST +
	 * "tone-b.wav".
	 */
	private static final String HOST = "http://localhost:" + StubServer.PORT + "/";
	/**
	 * Feed titles in feed order, joined with ", " as rows() joins them.
	 */
	private static final String EPISODES = "Tone A, Tone B, Tone C";
	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;
	private ServiceHost host;
	private ActivityController<Audio177558> controller;
	/** The playlist manager's broadcasts, each with whether the refresh progress showed as it arrived. */
	private final StringBuilder heard = new StringBuilder();
	private final BroadcastReceiver manager = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// replaceAll(".*\\.", "") keeps only the text after the last dot, so
			// ".../broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED"; spinning() is checked at
			// delivery time, so the suffix shows whether the screen still showed progress once it
			// had handled that broadcast.
			heard.append(heard.length() > 0 ? " " : "").append(intent.getAction().replaceAll(".*\\.", ""))
					.append(spinning(controller.get().getWindow().getDecorView()) ? ":busy" : ":idle");
		}
	};

	@Before
	public void setUp() throws IOException {
		// Runs AsyncTask work on the calling thread, so a load or fetch has finished by the time
		// host.run() returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every source reports a 60000 ms duration, long enough for the 30000 ms seek in the
		// player test to land inside the track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		server = StubServer.start();
		host = new ServiceHost(app);
	}

	/** Receivers stay with the one LocalBroadcastManager of the test run, so the screen leaves as on a back press. */
	@After
	public void tearDown() {
		// Every test calls open(), so controller is set here.
		controller.pause().stop().destroy();
		host.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(manager);
		stopServer();
	}

	/**
	 * Null-guarded because some tests stop the server themselves; a second call then does nothing.
	 */
	private void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Taps the screen's entry in the launcher and lets the services it starts run. */
	private Audio177558 open() {
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		// The click position is looked up in SCREENS, so the test follows whatever order the
		// launcher lists its screens in.
		launcher.list.performItemClick(null, Arrays.asList(Activity000.SCREENS).indexOf(Audio177558.class), 0);
		// The screen is built from the intent the launcher actually started, so any extras the
		// launcher adds reach it.
		controller = Robolectric.buildActivity(Audio177558.class, shadowOf(launcher).getNextStartedActivity()).setup();
		IntentFilter filter = new IntentFilter();
		// IntentFilter matching requires every category on an intent to be present in the filter,
		// so broadcasts that carry CATEGORY_DEFAULT still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(P + "Audio177558.PlaylistManager.broadcast." + name);
		}
		// Registered after the screen's receiver, so it hears each broadcast once the screen has acted on it.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(manager);
		// The receiver is one field reused across opens (one test opens twice); unregistering
		// first prevents a double registration that would record each broadcast twice.
		LocalBroadcastManager.getInstance(app).registerReceiver(manager, filter);
		// Lets the services the screen started load the playlist, so the rows and the broadcast
		// trace are complete before open() returns.
		host.run();
		return controller.get();
	}

	/**
	 * Depth-first search for a shown indeterminate ProgressBar; isShown() is false if any ancestor
	 * is hidden, and the loop condition skips children for views that are not ViewGroups.
	 */
	private static boolean spinning(View view) {
		if (view instanceof ProgressBar && ((ProgressBar) view).isIndeterminate() && view.isShown()) {
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (spinning(((ViewGroup) view).getChildAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads only attached child views, so it lists just the rows laid out on screen; at the
	 * default height all three episodes are attached.
	 */
	private String rows() {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < controller.get().recyclerView.getChildCount(); i++) {
			TextView title = (TextView) controller.get().recyclerView.getChildAt(i).findViewById(R.id.row_title);
			titles.append(i > 0 ? ", " : "").append(title.getText());
		}
		return titles.toString();
	}

	/**
	 * findViewHolderForAdapterPosition gives null for a position not laid out, so callers pass
	 * only visible positions.
	 */
	private View row(int position) {
		return controller.get().recyclerView.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Long-presses a row and picks the context menu entry with that label, if the menu has it. */
	private boolean contextItem(int position, int label) {
		// Builds a real context menu from the row's own listener, then selects the matching entry
		// the way a long press would.
		ContextMenuBuilder menu = new ContextMenuBuilder(app);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(app.getString(label))) {
				controller.get().onContextItemSelected(menu.getItem(i));
				host.run();
				return true;
			}
		}
		// False lets a test assert that an entry is missing, as the telephony check does.
		return false;
	}

	private void click(int id) {
		controller.get().findViewById(id).performClick();
		host.run();
	}

	private void menu(int id) {
		shadowOf(controller.get()).clickMenuItem(id);
		host.run();
	}

	/**
	 * Joins the texts with "|" and writes "-" for a hidden view, so "Tone B|The tone
	 * makers|-|2024|The second tone" means the album field was hidden.
	 */
	private static String texts(View view, int... ids) {
		StringBuilder texts = new StringBuilder();
		for (int id : ids) {
			View text = view.findViewById(id);
			texts.append(texts.length() > 0 ? "|" : "").append(text.getVisibility() == View.VISIBLE ? ((TextView) text).getText() : "-");
		}
		return texts.toString();
	}

	@Test
	public void theFirstOpenFetchesTheFeedShowsTheEpisodesAndSavesThem() {
		open();
		assertEquals(EPISODES, rows());
		// No saved list exists, so NOT_LOADED arrives while the spinner shows; after the fetch,
		// EXPANDED and SAVED arrive with it hidden.
		assertEquals("PLAYLIST_NOT_LOADED:busy PLAYLIST_EXPANDED:idle PLAYLIST_SAVED:idle", heard.toString());
	}

	@Test
	public void theNextOpenWithinADayReadsTheSavedListWithoutTheFeed() {
		open();
		// Destroying the first screen and stopping the server means the second open can only
		// succeed from the file saved by the first.
		controller.pause().stop().destroy();
		host.run();
		stopServer();
		// Clears the first open's trace so that only the second open's broadcasts are compared.
		heard.setLength(0);
		open();
		assertEquals(EPISODES, rows());
		assertEquals("PLAYLIST_LOADED:idle PLAYLIST_SAVED:idle", heard.toString());
	}

	@Test
	public void refreshFetchesTheFeedAgainAndAFeedThatCantBeFetchedKeepsTheList() throws IOException {
		// Seeds the saved playlist under the file name the screen reads, so the open shows "Old
		// episode" instead of the feed.
		Playlist old = new Playlist.PlaylistBuilder(Audio177558.class.getName(), "Audio177558/playlist_2")
				.addTracks(new String[] {HOST + "tone-a.wav"}, new String[] {"Old episode"}, new String[] {""}, new String[] {"FILE"}).build();
		new Playlist.PlaylistLoader(old).save(app, "Audio177558_playlist.json");
		open();
		assertEquals("Old episode", rows());
		heard.setLength(0);
		// Refresh fetches the feed, so the three tones replace the saved entry.
		menu(R.id.refresh);
		assertEquals(EPISODES, rows());
		stopServer();
		// Clicks without host.run() so the spinner can be checked before the failing fetch runs.
		shadowOf(controller.get()).clickMenuItem(R.id.refresh);
		assertTrue(spinning(controller.get().getWindow().getDecorView()));
		host.run();
		assertEquals(EPISODES, rows());
		// ERROR comes from the second refresh with the server stopped; the rows asserted just
		// before show the list kept.
		assertEquals("PLAYLIST_EXPANDED:idle PLAYLIST_SAVED:idle ERROR:idle", heard.toString());
	}

	@Test
	public void tappingAnEpisodeStreamsItAndTheControlsDriveThePlayer() {
		Audio177558 activity = open();
		AudioService service = host.audioService;
		// Position 1 is Tone B, whose remote URL the service must stream.
		row(1).performClick();
		host.run();
		assertEquals(HOST + "tone-b.wav", service.getCurrentItem().uri);
		assertTrue(service.isPlaying() && service.isStreaming());
		assertEquals("Tone B", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		click(R.id.pause);
		assertTrue(service.isPaused());
		click(R.id.play);
		assertTrue(service.isPlaying());
		click(R.id.next);
		assertEquals("Tone C", service.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Tone B", service.getCurrentItem().title);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// fromUser true makes this count as a drag to 30000 ms; 30000 / 1000 = 30 s, shown as
		// "0:30".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.run();
		assertEquals(30, service.getPosition() / 1000);
		assertEquals("0:30", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
		// From the default mode, one tap turns shuffle on with a toast; one repeat tap selects
		// ONE_TRACK.
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		menu(R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void trackInfoShowsARemoteEpisodesTags() {
		// Metadata is keyed by the track URL; no album is added, so the dialog hides that field.
		ShadowMediaMetadataRetriever.addMetadata(HOST + "tone-b.wav", METADATA_KEY_ARTIST, "The tone makers");
		ShadowMediaMetadataRetriever.addMetadata(HOST + "tone-b.wav", METADATA_KEY_YEAR, "2024");
		open();
		contextItem(1, R.string.audio_context_menu_track_info);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Tone B|The tone makers|-|2024|The second tone", texts(dialog.getWindow().getDecorView(),
				R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text));
	}

	@Test
	public void setAsSoundsAndShareFromTheContextMenuAndTheMenu() {
		// Both permissions granted and storage mounted, so each set-as request goes through
		// without a dialog.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Audio177558 activity = open();
		int[] labels = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		// Row i is paired with label i and type i: row 0 as ringtone, row 1 as notification, row 2
		// as alarm.
		for (int i = 0; i < 3; i++) {
			contextItem(i, labels[i]);
			assertTrue(labels[i] + "", RingtoneManager.getActualDefaultRingtoneUri(app, types[i]) != null);
		}
		// Sharing from the menu sends "Listening to <title> <url>" for the long-pressed row.
		contextItem(2, R.string.audio_context_menu_share);
		assertEquals("Listening to Tone C " + HOST + "tone-c.wav", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// The menu share uses the track being played, so row 0 is started first.
		row(0).performClick();
		host.run();
		menu(R.id.share);
		assertEquals("Listening to Tone A " + HOST + "tone-a.wav", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	@Config(qualifiers = "h300dp")
	public void aConfigurationChangeBringsBackTheListTheOpenDialogAndThePosition() {
		open();
		// 1000 px is more than the list needs, so it scrolls to the end, where position 2 is the
		// first fully visible row.
		controller.get().recyclerView.scrollBy(0, 1000);
		assertEquals(2, controller.get().layoutManager.findFirstCompletelyVisibleItemPosition());
		contextItem(2, R.string.audio_context_menu_track_info);
		controller.recreate();
		host.run();
		// Counts adapter items rather than calling rows(), because at this height not every row is
		// attached.
		assertEquals(3, controller.get().recyclerView.getAdapter().getItemCount());
		assertEquals(2, controller.get().layoutManager.findFirstCompletelyVisibleItemPosition());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Tone C|The third tone", texts(dialog.getWindow().getDecorView(), R.id.title_text, R.id.description_text));
	}

	@Test
	public void withoutPermissionsTheDialogsLeadToTheRequestsAndWithoutTelephonyThereIsNoRingtoneEntry() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		Audio177558 activity = open();
		contextItem(1, R.string.audio_context_menu_notification_sound);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button of the explanation dialog opens the write-settings screen for a
		// result.
		host.run();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// Allowing the op before returning RESULT_OK lets the screen go on to request storage
		// permission.
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		host.run();
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
		// The first insert into the content resolver carries the file path of the sound, which is
		// row 1's tone-b.wav.
		String file = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DATA);
		assertTrue(file, file.endsWith("/tone-b.wav"));
		// With no phone radio the context menu omits the ringtone entry, so contextItem finds
		// nothing.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(contextItem(0, R.string.audio_context_menu_ringtone));
	}
}

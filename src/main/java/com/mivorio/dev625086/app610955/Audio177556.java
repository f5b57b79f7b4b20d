/*
 * Shows one audio playlist in a RecyclerView under a control bar (play, pause, previous, next,
 * seek, shuffle, repeat) and drives a bound AudioService through start-service intents and direct
 * calls. onStart binds the audio and cache services and registers local receivers for playback,
 * ringtone and playlist-manager broadcasts; onStop saves, cancels and releases all of them. The
 * list is built straight from resource arrays, or, when those arrays need expanding, requested
 * from the playlist manager service, whose broadcast later swaps in the new list and syncs it with
 * the service's list. Per-track context menu items open a track info dialog, set ringtones through
 * a chain of permission checks, share, and control the cache. Shuffle and repeat modes are kept in
 * shared preferences and copied onto both the displayed list and the service's list.
 */
package com.mivorio.dev625086.app610955;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio177556 
		extends MivorioActivity
		implements View.OnClickListener,
		           AudioListAdapter.ItemClickListener,
		           AudioListAdapter.ContextMenuListener {

	/**
	 * Name given to every playlist this activity builds: the list built from resources in onCreate
	 * and the empty shell handed to the playlist manager in expandPlaylist.
	 */
	private static final String PLAYLIST_ID = "Audio177556/playlist_3";
	/**
	 * File name sent with every load, save and expand request and with the load intent embedded in
	 * the play-with pending intent, so the list saved after expanding is the one the next load
	 * reads.
	 */
	private static final String PLAYLIST_FILENAME = "Audio177556_playlist.json";

	// Keys for state we save in onSaveInstanceState
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Bundle key for lastBadHtml, saved in onSaveInstanceState and read back in onCreate.
	 */
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	/**
	 * These keys carry the track info dialog's visibility, the text of each field and the scroll
	 * offset, so a dialog that was open during recreation comes back with the same content.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Bundle key for statusText; onCreate passes a restored value straight to setTrackTitle so the
	 * title bar reads the same after rotation.
	 */
	private static final String STATUS_TEXT = "StatusText";
	/**
	 * Bundle key for startProgressPending, which remembers that the refresh spinner was asked for
	 * before the options menu existed.
	 */
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	/**
	 * Bundle keys for the menu and playlist flags; onCreate restores them before deciding whether
	 * to load, build or wait for the playlist.
	 */
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	// Keys of the intent that started this activity
	private static final String BUILT_IN_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	// Audio service intent extras and broadcasts
	private static final String AUDIO_SERVICE_ACTION_START = "com.mivorio.dev625086.app610955.audio.action.START";
	/**
	 * Play action used by the play-with return intent, which names AudioService.class directly
	 * because the bound service reference may still be null when that intent is built.
	 */
	private static final String AUDIO_SERVICE_ACTION_PLAY = "com.mivorio.dev625086.app610955.audio.action.PLAY";
	/**
	 * Index of the track to play within the service's playlist; set from the list's current index,
	 * the tapped row or the context menu row.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev625086.app610955.extra.TRACK_INDEX";
	/**
	 * Every intent built here puts 0 under this key, for play, play-with and the initial bind.
	 */
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev625086.app610955.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev625086.app610955.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev625086.app610955.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.mivorio.dev625086.app610955.extra.TITLE";
	/**
	 * Carries a PendingIntent wrapping the playlist manager's load intent for PLAYLIST_FILENAME,
	 * alongside the list id and manager prefix.
	 */
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev625086.app610955.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.mivorio.dev625086.app610955.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev625086.app610955.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev625086.app610955.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev625086.app610955.extra.ERROR_MESSAGE";
	/**
	 * The five broadcast actions below form the filter of the AudioServiceReceiver registered in
	 * onStart.
	 */
	private static final String BROADCAST_ACTION_STATE_CHANGED = "com.mivorio.dev625086.app610955.broadcast.STATE_CHANGED";
	private static final String BROADCAST_ACTION_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev625086.app610955.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_ACTION_POSITION_CHANGED = "com.mivorio.dev625086.app610955.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_ACTION_TRACK_CHANGED = "com.mivorio.dev625086.app610955.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev625086.app610955.broadcast.ERROR";

	// Audio cache service intent extras
	private static final String AUDIOCACHE_SERVICE_ACTION_DOWNLOAD = "com.mivorio.dev625086.app610955.AudioCache.action.DOWNLOAD";
	/**
	 * Cache service actions are sent as intents only when audioCacheService is not bound yet; once
	 * bound, the same work is done by calling the service directly.
	 */
	private static final String AUDIOCACHE_SERVICE_ACTION_DELETE = "com.mivorio.dev625086.app610955.AudioCache.action.DELETE";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev625086.app610955.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.mivorio.dev625086.app610955.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev625086.app610955.extra.AUTOPLAY_INTENT";

	// Playlist manager intent extras and broadcasts
	private static final String PLAYLIST_MANAGER_ACTION_LOAD = "com.mivorio.dev625086.app610955.Audio177556.PlaylistManager.action.LOAD";
	/**
	 * Load, save and expand requests go to Audio177556_PlaylistManager; each reports back through
	 * one of the broadcast actions listed further down.
	 */
	private static final String PLAYLIST_MANAGER_ACTION_SAVE = "com.mivorio.dev625086.app610955.Audio177556.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_MANAGER_ACTION_EXPAND = "com.mivorio.dev625086.app610955.Audio177556.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.mivorio.dev625086.app610955.PlaylistManager.extra.FILENAME";
	/**
	 * Long age limit in milliseconds sent with a load request; onCreate sends one day or 0,
	 * onRestart one day.
	 */
	private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev625086.app610955.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.mivorio.dev625086.app610955.PlaylistManager.extra.STATUS";
	/**
	 * Broadcasts handled by PlaylistManagerReceiver: loaded and expanded swap in a new list,
	 * not-loaded triggers an expand, error may stop the spinner.
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev625086.app610955.Audio177556.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev625086.app610955.Audio177556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev625086.app610955.Audio177556.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev625086.app610955.Audio177556.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_ERROR = "com.mivorio.dev625086.app610955.Audio177556.PlaylistManager.broadcast.ERROR";

	// Ringtone service intent extras and broadcasts
	private static final String RINGTONE_SET = "com.mivorio.dev625086.app610955.SetRingtoneService.RINGTONE_SET";
	/**
	 * Ringtone results are received by SetRingtoneReceiver, registered in onStart with both
	 * actions.
	 */
	private static final String RINGTONE_ERROR = "com.mivorio.dev625086.app610955.SetRingtoneService.ERROR";

	// Request code used when checking to see if we can set settings.
	private static final int REQ_WRITE_SETTINGS = 50;

	// Permission request codes for the ringtone options
	private static final int REQ_RINGTONE = 1;
	/**
	 * The REQ_ codes serve three roles: the value kept in pendingRingtoneType, the request code
	 * for the storage permission, and the switch key mapped to a TYPE_ value; alarm maps 3 to
	 * TYPE_ALARM_SOUND 4, so the two sets are not interchangeable.
	 */
	private static final int REQ_NOTIFICATION_SOUND = 2;
	private static final int REQ_ALARM_SOUND = 3;

	// Ringtone types passed to the ringtone service
	private static final int TYPE_RINGTONE = 1;
	/**
	 * TYPE_ values go to SetRingtoneService and into getRingtoneTypeName, which throws for any
	 * other number.
	 */
	private static final int TYPE_NOTIFICATION_SOUND = 2;
	private static final int TYPE_ALARM_SOUND = 4;

	// Context menu groups
	private static final int DMI_SET_RINGTONE = 1;
	/**
	 * Context menu group ids: each item is added with one of these as its group and the track
	 * index as its item id, and onContextItemSelected switches on the group; onCreateContextMenu
	 * adds only track info, ringtone, notification, alarm and share, while the rest are handled if
	 * a menu carries them.
	 */
	private static final int DMI_SET_NOTIFICATION = 2;
	private static final int DMI_SET_ALARM = 3;
	private static final int DMI_SHARE = 4;
	private static final int DMI_TRACK_INFO = 6;
	private static final int DMI_PLAY_WITH = 11;
	private static final int DMI_DOWNLOAD = 12;
	private static final int DMI_SAVE_FOR_OFFLINE = 13;
	private static final int DMI_PLAY = 14;
	private static final int DMI_OPEN = 15;
	private static final int DMI_PAUSE = 16;
	private static final int DMI_STOP = 17;
	private static final int DMI_RESET = 18;
	private static final int DMI_DELETE = 19;

	/**
	 * Stays -1 until onCreate asks AppTitles for it; the share fallback text passes it to
	 * AppTitles.getTitle.
	 */
	int titleIndex = -1;
	// Status text
	private String statusText;
	/**
	 * Set by showRefreshAction when refreshItem did not exist yet, so onCreateOptionsMenu can
	 * start the spinner once the menu is built; cleared by hideRefreshAction and kept across
	 * recreation.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the refresh item stays in the options menu; onCreate sets it true when the playlist
	 * is expandable, and it is saved and restored.
	 */
	private boolean needRefreshAction;
	/**
	 * Refresh menu item, or null before the menu is built or when the refresh item was removed;
	 * the spinner helpers do nothing to the menu while it is null.
	 */
	private MenuItem refreshItem;

	/**
	 * Background pass that brings the cache service's records for each playlist item into line
	 * with Wi-Fi state, file presence and what the audio service is playing, returning whether any
	 * record changed so the adapter can redraw once.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

		/**
		 * Must be set before execute, since doInBackground reads it without a null check.
		 */
		Audio177556 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
            boolean wasModified = false;

			// Until both a playlist and the bound cache service exist, nothing is touched and
			// false is returned.
			if (playlist != null &&
                activity.audioCacheService != null) {

                // autoCache is true only on Wi-Fi and decides whether downloaded items stay
                // pinned; networkAvailable decides whether queued downloads may start.
                boolean autoCache = NetworkStatus.isWifi();
                boolean networkAvailable = NetworkStatus.isConnected();

                // With the audio service bound, play state is reconciled as well; without it, only
                // the pinned flag and downloaded status are checked.
                if (activity.audioService != null) {

                    // When the displayed list is not the service's list, currentItem is the empty
                    // item, so no row is treated as the current one.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int cnt = activity.playlist.size();
                    // The loop checks isCancelled on each pass so onStop's cancel ends it early;
                    // the result so far is then ignored by onPostExecute.
                    for (int i = 0; i < cnt && !this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Ensure autocache setting matches reality
                                if (cacheItem.pinned) {
                                    // A pinned item keeps its flag only while on Wi-Fi with its
                                    // file still on disk; for example a pinned item on mobile data
                                    // is unpinned.
                                    if (!(autoCache && activity.isCachedFilePresent(cacheItem.path))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        wasModified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned downloaded item becomes pinned on Wi-Fi when its
                                    // file exists; otherwise its status drops to NONE, which also
                                    // happens to a file that exists while off Wi-Fi.
                                    if (autoCache && activity.isCachedFilePresent(cacheItem.path)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    wasModified = true;
                                }

                                // Turn on any pending transfers if we can and if we can't,
                                // that they aren't on.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when a network is up and the
                                // item is remote and not a live stream.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // A playing or streaming status left on an item that is not
                                    // the service's current one, or on any item of a list the
                                    // service is not playing, is turned into STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    wasModified = true;
                                }
                            }

                            // The service's current item gets its status from live playback:
                            // STREAMING or PLAYING while playing, PAUSED when paused; a stopped
                            // service leaves its status as it was.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    wasModified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    wasModified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin and downloaded checks run; each
                    // continue skips an item needing no change so wasModified is set only after a
                    // real update.
                    int cnt = activity.playlist.size();
                    for (int i = 0; i < cnt && !this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // A pinned item still on Wi-Fi with its file present needs no
                                    // change.
                                    if (autoCache && activity.isCachedFilePresent(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    // Unpinned items in any state other than DOWNLOADED are left
                                    // alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCache && activity.isCachedFilePresent(cacheItem.path)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                wasModified = true;
                            }
                        }
                    }
                }
			}

            // true makes onPostExecute call notifyDataSetChanged once for the whole pass.
            return wasModified;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean wasModified) {
			// Update the page if anything changed.
			if (!this.isCancelled() && wasModified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
		}
	}

	/**
	 * A new task is made on every cache service connection and cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/*
	 * Track info support
	 */
	// The content view of the track info dialog
	private View trackInfoView;
	// Status flag as to whether we were already showing the info
	boolean showingTrackInfo;
	// The last scroll position
	int trackInfoScrollY;
	// When not null, represents the last track item clicked on for which info is being requested.
	AudioItem pendingItem;
	// When not null, represents the current active task retrieving information
	TrackInfoTask infoTask;
	/**
	 * Compared by isNewHtml against a live stream's uri; a match skips the station fetch and shows
	 * the stored fields instead. Saved and restored across recreation.
	 */
	volatile String lastBadHtml;
	// Track info, if present, pegged to the last pending item
	String trackInfoTitle;
	/**
	 * showTrackInfo and the fetch callbacks fill these; onPrepareDialog shows a field with its
	 * heading and divider only when the text is non-empty.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The list on screen; replaced by playlist-manager broadcasts and by the service's own list
	 * when it holds the same playlist, and null while an expandable list is still loading.
	 */
	private Playlist playlist;

	private CacheController cacheController;
	/**
	 * Set true when state is retained across a configuration change and back to false on every
	 * pause.
	 */
	private boolean resumedFromConfigChange;
	/*
	 * UI Elements that will be updated as things proceed.
	 */
    protected RecyclerView recyclerView;
    /**
     * Its first completely visible row is stored on pause and scrolled back to by
     * restoreListScroll.
     */
    protected LinearLayoutManager layoutManager;

	/**
	 * These views are looked up lazily by their setters; onStop nulls trackTitleView and seekBar
	 * so the next access finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Ringtone request waiting on a permission, as a REQ_ code and a row index; -1 means none. The
	 * pair survives the trip to the settings screen and is cleared after every permission result
	 * or cancel.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Reloaded from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private int toolbarColor;
	/**
	 * One Toast is reused by showToast, so rapid mode changes replace the text instead of queuing
	 * several toasts.
	 */
	private Toast toast = null;
	/**
	 * Defaults until applyThemeColors derives them from the toolbar theme or a swatch colour.
	 */
	private int activeIconColor = 0xDFFFFFFF;
	private int inactiveIconColor = 0xDFFFFFFF;

	/**
	 * True when the resource arrays describe a playlist that the manager must expand; it decides
	 * whether onCreate loads, onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the list and the service are ready; refreshList and
	 * the service connection clear it after acting.
	 */
	private boolean autoPlayPending;

	// Which context menu and action bar options are offered
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	/**
	 * Whether the share item is kept in the options menu as an always-shown toolbar action.
	 */
	private boolean showShareAction = true;

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent, -1 for none; the first of the service connection or
	 * refreshList to see it with both list and service ready uses it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/*
	 * Service and receiver to talk with the application audio services
	 */
	private AudioService audioService;
	/**
	 * Set only from the cache binder in cacheServiceConnection; every use in this class checks it
	 * for null first.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Shared by all instances; isParentReachable asks it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker
			parentChecker = new MivorioActivity.ParentChecker();


	/**
	 * This is the receiver for audio service broadcasts.
	 * <p/>
	 * Registered in onStart() and deregistered in onStop().
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver {
		/**
		 * Handles playback broadcasts from the audio service and mirrors them onto the control bar
		 * and list.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is dropped unless the displayed list is the one the service holds,
			// so playback of another list never moves these controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if (BROADCAST_ACTION_STATE_CHANGED.equals(action)) {
				String stateName = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// valueOf throws if the state extra is missing or names no PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing resets the bar to 0:00, shows the service's title and switches to
					// the pause button ahead of playback.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getCurrentTitle());
						}
						updatePlayPauseButtons(true);
						hideBlinkingLabel();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop nulls seekBar, so it is looked up again before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						hideBlinkingLabel();
						// The title is blanked unless it already reads the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing: {
						updatePlayerUi();
						updatePlayPauseButtons(true);
						hideBlinkingLabel();
						break;
					}
					// Paused starts the blink timer so the current time flashes; any later
					// Preparing, Stopped or Playing state stops it through hideBlinkingLabel.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// Redraws every row so state icons follow the new playback state; recyclerView is
				// assumed set, as onCreate always assigns it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if (BROADCAST_ACTION_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar's max, which updatePlayerUi
					// takes from the service's duration.
					int newPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormat.format(newPosition));
				}
			} else if (BROADCAST_ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				// An empty or missing text shows the no-track string instead.
				String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// This could be a stale track title so we need to double-check.
					if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if (BROADCAST_ACTION_TRACK_CHANGED.equals(action)) {
			} else if (BROADCAST_ACTION_ERROR.equals(action)) {
				// A non-null error message replaces the track title; without one the title is
				// unchanged.
				String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Currently don't have any actions to take here
		}
	}

	/*
	 * SetRingtoneReceiver
	 *
	 * This is the receiver for ringtone service broadcasts.
	 *
	 * Registered in onStart() and deregistered in onStop()
	 */
	public class SetRingtoneReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (RINGTONE_SET.equals(action)) {
			} else if (RINGTONE_ERROR.equals(action)) {
			}
		}
	}

	/*
	 * The results of playlist requests
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {
		/**
		 * Takes playlist-manager results: loaded and expanded lists replace the displayed one,
		 * not-loaded triggers an expand, and an expand error stops the spinner.
		 */
		@Override
		public void onReceive(Context context,
		                      Intent intent) {
			String action = intent.getAction();
			if (BROADCAST_ACTION_PLAYLIST_LOADED.equals(action)) {
				// Worked out before playlist is replaced, so it compares the service's list with
				// the old displayed list; true also when the service holds no list at all.
				boolean updateServicePlaylist = audioService != null
							&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Save the shuffle and repeat mode if set.
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				// getRepeatMode and getShuffleMode read the stored preferences first, so the
				// incoming list takes the saved modes rather than its own.
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				// Get the list of tracks
				Playlist newList = Audio177556_PlaylistManager.getCurrentPlaylist();
				// A null list from the manager leaves everything as it was.
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					// Syncing comes before refreshList so the adapter is handed a list already
					// pointing at the service's current track.
					syncWithServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list, now carrying the current modes and index, is written back
					// through the manager.
					savePlaylist();

					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// The controls are refreshed after the swap because isPlayingCurrentPlaylist
					// now compares against the new list; a paused service restarts the blink.
					updatePlayerUi();
					if (audioService != null &&
						isPlayingCurrentPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused &&
						blinkTimer != null) {
						blinkTimer.start();
					}
				}
			} else if (BROADCAST_ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				// We didn't have a playlist at rest so we must expand it.
				expandPlaylist();
			} else if (BROADCAST_ACTION_PLAYLIST_EXPANDED.equals(action)) {
				// Same swap as the loaded case, without saving again (the expand request already
				// asked the manager to save) and without refreshing the controls.
				boolean updateServicePlaylist = audioService != null
							&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Save the shuffle and repeat mode if set.
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				// Get the list of tracks
				Playlist newList = Audio177556_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					syncWithServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Reached for every expanded broadcast, so the spinner stops even when the manager
				// returns no list.
				hideRefreshAction();
			} else if (BROADCAST_ACTION_PLAYLIST_SAVED.equals(action)) {
			} else if (BROADCAST_ACTION_PLAYLIST_ERROR.equals(action)) {
				// Only ERROR_EXPANDING changes anything; a status string not naming a
				// PlaylistStatus constant makes valueOf throw.
				String statusStr = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_STATUS);
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * audioServiceBound follows the connection callbacks; serviceBindRequested is set when
	 * bindService is called so onStart does not bind a second time before the connection arrives.
	 */
	private boolean audioServiceBound = false;
	/**
	 * Set from bindService's return value in onStart and again by the connection callback.
	 */
	private boolean cacheServiceBound;
	private boolean serviceBindRequested = false;
	/**
	 * Receives the audio service: it adopts or seeds the service's playlist, runs any pending
	 * autoplay and refreshes the controls.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name,
		                               IBinder service) {
			// The binder holds only a weak reference; if it returns null, audioService stays null
			// and the null-guarded steps below are skipped.
			AudioBinder binder = (AudioBinder) service;
			// Get this from the weak reference.
			audioService = (AudioService) binder.serviceReference.get();

			audioServiceBound = true;

			// Ensure the UI is updated.
			updatePlayerUi();
			// A service already paused on this list restarts the blinking time label.
			if (audioService != null &&
					isPlayingCurrentPlaylist() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// If we have a playlist and have selected a track, we need to know if we should
			// start playing it or not.
			if (playlist != null && audioService != null) {
				// Three cases: the service holds this same playlist, so its instance is adopted
				// and indices line up; the service holds nothing, so it is given this list without
				// autostart; the service holds another list, which is left alone.
				Playlist currentList = audioService.getPlaylist();
				if (currentList != null && currentList.size() != 0) {
					if (playlist.isSameAs(currentList)) {
						// Update what we're displaying to match what's playing
						playlist = currentList;

						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentList);
                        }
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// A launch-intent track wins over the generic pending flag; both are consumed here
				// so refreshList does not play again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Now finalize how the active controls look.
			updateShuffleIndicator(getShuffleMode());
			// The indicators are set last so they reflect modes after any list swap above.
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name,
		                               IBinder service) {
			AudioBinder binder = (AudioBinder) service;
			// Get this from the weak reference.
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			// The cache file is named first, then mergeAndDelete is called with the per-activity
			// file name, before the sync task reads any records.
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio177556_cache.dat");
			// Each connection starts a fresh reconciliation pass; onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio177556.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The cached controller is dropped along with the binding.
			cacheController = null;
		}
	};

	/**
	 * Created on the main thread with the activity, so work posted from fetch callbacks and task
	 * results runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each tick flips the current time label between visible and invisible to flash the paused
	 * position; hideBlinkingLabel stops it and forces the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;
	/**
	 * Moves the seek bar and time label from the service position, then posts itself again after
	 * 1000 ms while the service is playing; it stops once playback ends or the service reference
	 * is null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int currentPosition = audioService.getPosition();
				// A position of -1 means none is known, so the label falls back to 0:00.
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);

					String labelText = TimeFormat.format(currentPosition);
					setCurrentTimeText(labelText);
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The possible parent activities come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Back from the system write-settings screen; the result code is ignored and canWriteSettings
	 * is checked again instead. Granted resumes with the saved type and row; refused clears the
	 * pending request.
	 */
	@Override
	public void onActivityResult(int requestCode,
	                             int resultCode,
	                             Intent data) {
		switch (requestCode) {
			case REQ_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
						requestRingtonePermission(pendingRingtoneType, pendingItemIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Click handler for the control bar buttons set up in onCreate; views without a known id do
	 * nothing.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int rsrcId = view.getId();
		// Hands the displayed list to the service and plays from the list's current index, or 0
		// when there is no list.
		if (rsrcId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra(EXTRA_TRACK_INDEX, startIndex);
				playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
				startService(playIntent);
				getEventKey();
				getActivityTitleForAnalytics();
				Analytics.track("Audio", "Play", "Audio177556");
			}
		} else if (rsrcId == R.id.pause) {
			if (audioService != null) {
                // Pausing sends the service's own pause action to its class.
                Intent playIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(playIntent);
			}
		} else if (rsrcId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(stopIntent);
			}
		} else if (rsrcId == R.id.prev) {
			// When the service plays this list, the service moves to the previous track; otherwise
			// only the displayed list's cursor moves and the rows redraw, with no playback
			// started.
			if (isPlayingCurrentPlaylist()) {
				Intent prevIntent = new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (rsrcId == R.id.next) {
			// Same split as previous; the local move is tagged MANUAL.
			if (isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.PlaylistTrigger.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (rsrcId == R.id.indicator_shuffle) {
			// Two-way toggle: SEQUENTIAL becomes SHUFFLE, any other mode becomes SEQUENTIAL, with
			// a toast naming the result.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			String message;
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				message = getString(R.string.audio_shuffle_is_on);
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			} else {
				message = getString(R.string.audio_shuffle_is_off);
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
			setShuffleMode(shuffleMode, message);
		} else if (rsrcId == R.id.indicator_repeat) {
			// Three-step cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step persisted
			// and toasted by setRepeatMode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			String message;
			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, message);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, message);
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off) ;
					setRepeatMode(repeatMode, message);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The item id carries the track row and the group says which action; an id of -1 is not from
	 * this menu and goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int rsrcId = item.getGroupId();
		switch (rsrcId) {
			// Records the row's item and opens the progress dialog; onPrepareDialog for that
			// dialog starts the actual fetch.
			case DMI_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Ringtone, notification and alarm follow one chain: write-settings access through the
			// system screen first, then the storage permission, then SetRingtoneService.
			case DMI_SET_RINGTONE:
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQ_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(REQ_RINGTONE, index);
					}
				}
				break;
			case DMI_SET_NOTIFICATION:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQ_NOTIFICATION_SOUND, index);
					} else {
						requestWriteSettingsPermission(REQ_NOTIFICATION_SOUND, index);
					}
				}
				break;
			case DMI_SET_ALARM:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQ_ALARM_SOUND, index);
					} else {
						requestWriteSettingsPermission(REQ_ALARM_SOUND, index);
					}
				}
				break;
			// The text comes from buildNowPlayingText, with the app-title fallback for an empty
			// result; a missing list or item shows an error toast and no share sheet.
			case DMI_SHARE: {
				if (showShareOption) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String msg = buildNowPlayingText(audioItem);
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to,
										AppTitles.getTitle(this, titleIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			// Only remote, non-live items can be played this way: a play intent for this row is
			// wrapped in a PendingIntent and attached to a cache download.
			case DMI_PLAY_WITH:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Construct the intent that updates the UI.
						int requestCode = IdGenerator.next();
						// The return intent names the playlist by id and manager prefix and adds
						// the title only when non-empty.
						Playlist localPlaylist = playlist;
						String title = audioItem.title;
						Intent returnIntent = new Intent(AUDIO_SERVICE_ACTION_PLAY,
								null,
								this,
								AudioService.class);
						returnIntent.putExtra(EXTRA_TRACK_INDEX, index);
						returnIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
						if (localPlaylist != null) {
							returnIntent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
						}
						returnIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio177556_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							returnIntent.putExtra(EXTRA_TITLE, title);
						}
						// The load intent gets its own PendingIntent with a separate fresh request
						// code, so it and the autoplay PendingIntent are not matched as the same
						// one.
						Intent loadIntent = Audio177556_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						returnIntent.putExtra(
								EXTRA_PLAYLIST_LOAD_INTENT,
								PendingIntent.getService(
										this,
										IdGenerator.next(),
										loadIntent,
										0));

						// Construct the intent that will play the track when the music player appears.
						PendingIntent autoPlayIntent =
								PendingIntent.getService(
										this,
										requestCode,
										returnIntent,
										0);

						// Kick off cache download to get url. We must add play intent so the item
						// plays when done.
						if (autoPlayIntent != null) {
							// A bound cache service is called directly; otherwise an explicit
							// download intent carries the uri, the autoplay flag and the
							// PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
							} else {
								Intent downloadIntent =
										new Intent(AUDIOCACHE_SERVICE_ACTION_DOWNLOAD,
												null,
												getApplicationContext(),
												AudioCacheService.class);
								downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
								downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
								downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT,
										autoPlayIntent);
								startService(downloadIntent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
							Analytics.track("Audio", "Play", "Audio177556");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Downloads only remote, non-live items, without autoplay, through the bound service
			// or by intent.
			case DMI_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent =
									new Intent(
											AUDIOCACHE_SERVICE_ACTION_DOWNLOAD,
											null,
											getApplicationContext(),
											AudioCacheService.class);
							downloadIntent.putExtra(
									EXTRA_FROM_URI,
									audioItem.uri);
							downloadIntent.putExtra(
									EXTRA_AUTOPLAY,
									false);
							startService(downloadIntent);
						} else {
							audioCacheService.downloadItem(audioItem.uri);
						}
					}
				}
				break;
			case DMI_SAVE_FOR_OFFLINE:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case DMI_PLAY:
			case DMI_OPEN:
				playTrack(index);
				getEventKey();
				getActivityTitleForAnalytics();
				Analytics.track("Audio", "Play", "Audio177556");
				break;
			// Pause and stop act only when this list is the service's and the row is its current
			// track; other rows do nothing.
			case DMI_PAUSE:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case DMI_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;
			// On the service's current track the player seeks to 0 and cached progress is cleared;
			// any other row only has its cached progress cleared, which needs the cache service.
			// The list redraws only after a change.
			case DMI_RESET:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Removes the row's cached file through the bound service, or by a delete intent when
			// it is not bound.
			case DMI_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
						} else {
							Intent deleteIntent =
									new Intent(AUDIOCACHE_SERVICE_ACTION_DELETE,
											null,
											getApplicationContext(),
											AudioCacheService.class);
							deleteIntent.putExtra(EXTRA_FROM_URI,
									audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group reports true, even when a guard above skipped the action.
		return true;
	}

	/**
	 * Builds the control bar and list, restores dialog and menu state, then loads, builds or waits
	 * for the playlist depending on whether it must be expanded and whether the manager is already
	 * busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio177556_activity_title);

		// The controls are inflated from a stub; NO_ID leaves the inflated root's own id in place.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View player = stub.inflate();
			if (player == null) {
				stub.setVisibility(View.GONE);
			}
		}


		// The play and pause buttons are cached because updatePlayPauseButtons toggles them; the
		// other buttons only need the click listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Set up UI components
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows are assumed not to change the list's size, letting RecyclerView skip relayout of
		// the list itself.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (titleIndex == -1) {
			titleIndex = AppTitles.getTitleIndex(this);
		}
		// True when the info dialog was open or an info fetch was under way before recreation;
		// either case changes the age limit passed to the playlist load.
		boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = wasShowingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null) {
				wasShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			// The restored title is written back to the view at once so the bar does not briefly
			// show stale text.
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the intent does not name a track to autoplay.
			autoPlayTrack = intent.getIntExtra(BUILT_IN_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		autoPlayPending = false;

		// If the playlist manager is loading or expanding stuff already, don't bother loading.
		if (!Audio177556_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable lists come from the manager asynchronously: the refresh item is kept and
			// a load is requested, with the result arriving in PlaylistManagerReceiver.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio177556_track_types,
					R.array.Audio177556_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: a first launch passes DateUtils.DAY_IN_MILLIS; returning with the info
				// dialog open or an info fetch pending passes 0L.
				long maxAge = (!showingTrackInfo && !wasShowingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAge);
			} else {
				// A fixed list is built at once from the four resource arrays and shown right
				// away, using the stored modes and this class name as its id.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = PLAYLIST_ID;
				builder = builder.fromResources(this,
						R.array.Audio177556_track_files,
						R.array.Audio177556_track_titles,
						R.array.Audio177556_track_descriptions,
						R.array.Audio177556_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = this.getClass().getName();
				playlist = builder.build();

				// Display the list
				refreshList();
			}
		} else {
			// The manager is already working and will broadcast its result; on a fresh start the
			// expandable and refresh flags are worked out here, since none were restored.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio177556_track_types,
						R.array.Audio177556_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio177556_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Start the ad loader
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		// Keep track of rotation
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			// Rotation is recorded only when a default display is available.
			lastRotation = display.getRotation();
		}

		// -1 means no swatch colour yet, so icon colours come from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track info dialog and dialog 3 the progress dialog shown while info is
	 * fetched; other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept because onPrepareDialog fills its children and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
									                    int which) {
										// Closing by OK or by cancel clears the flag, so
										// recreation does not bring the dialog back.
										showingTrackInfo = false;
									}
								}
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .create();
                break;
            }
            // Cancelling stops and forgets a running fetch and removes the dialog, so the next
            // showDialog creates a fresh one and starts a new fetch; with no task running, cancel
            // only closes it.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String body = getString(R.string.getting_track_info);
                progressDialog.setMessage(body);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
	}

	/**
	 * Inflates the menu, then keeps or removes the share and refresh items according to the flags;
	 * a spinner requested earlier is started now that the refresh item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Repeats the ad load into the same layout when the base activity signals a delayed load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Start the ad loader
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	/**
	 * A running info task is cancelled and cleared before teardown, and the pending item and
	 * service reference are dropped.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items handled here return true; the shuffle items run and still fall through to super, and
	 * anything unknown goes to super alone.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int rsrcId = item.getItemId();
		// Only shows a toast; no scrolling to a track happens here.
		if (rsrcId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (rsrcId == R.id.refresh) {
			saveListState();
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
			Analytics.track("Audio", "Refresh", "Audio177556");
		} else if (rsrcId == R.id.repeat_mode_all) {
			// With no list the repeat items are left to super.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
		} else if (rsrcId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
		} else if (rsrcId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
		} else if (rsrcId == R.id.share) {
			String msg = "";
			// Share text prefers the service's current title plus the item's uri when shareable;
			// example: title "Song" with a shareable uri gives the listening_to text for "Song", a
			// space, then the uri. Without a service track, the displayed list's current item is
			// used, and the app title is the last fallback.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getCurrentTitle();
				if (trackTitle != null &&
						trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null &&
						currentItem.isShareable()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += currentItem.uri;
				}
			} else if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrent();
					msg = buildNowPlayingText(audioItem);
				}
			}

			if (msg.length() == 0) {
				msg = getString(R.string.listening_to,
						AppTitles.getTitle(this, titleIndex));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(intent);
		} else if (rsrcId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
		} else if (rsrcId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		} else if (rsrcId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(stopIntent);
			}
		} else {
			handled = false;
		}
		return handled || super.onOptionsItemSelected(item);

	}

	/**
	 * Scroll and player state are written on every pause, so they survive the activity being
	 * killed in the background.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		resumedFromConfigChange = false;
	}

	/**
	 * Dialog 2 is filled from the track info fields each time it is shown; dialog 3 starts the
	 * info fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id,
	                               Dialog dlg) {
		super.onPrepareDialog(id, dlg);
		switch (id) {
			case 2:
				// Fields are filled only while showingTrackInfo is set; each section shows its
				// heading, divider and text when the field is non-empty and hides all three
				// otherwise.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						// Set the title
						TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
									? trackInfoTitle
									: getString(R.string.track_has_no_title);
							textView.setText(title);
						}

						// Set the artist
						View headingView = trackInfoView.findViewById(R.id.artist_heading);
						View lineView = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						// Set the album
						headingView = trackInfoView.findViewById(R.id.album_heading);
						lineView = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						// Set the year
						headingView = trackInfoView.findViewById(R.id.year_heading);
						lineView = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						// Set the shoutcast info
						headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
						lineView = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						headingView = trackInfoView.findViewById(R.id.description_heading);
						lineView = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView) trackInfoView.findViewById(R.id.description_text);
						// Only the description section restores the saved scroll offset, because
						// it holds the long text inside the scroll view.
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);

								final ScrollView scrollView =
										(ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Wait until everything settles out then scroll to the
									// final position.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			// Each time the progress dialog is prepared a new fetch starts, and infoTask is
			// replaced by it.
			case 3:
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					// For live streams the station info is fetched unless the uri equals
					// lastBadHtml, in which case the stored fields are shown through a posted
					// runnable.
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							StationInfoTask.LoadCallback callback = new Audio177556StationInfoCallback(this, item);

							StationInfoTask task = new StationInfoTask(callback);
							infoTask = task;
							task.execute(item.uri);
						} else {
							handler.post(new Audio177556ShowItemInfo(this, item));
						}
					} else {
						pendingItem = item;
						InfoCallback callback = new Audio177556TrackInfoCallback(this, item);

						// Assets are opened from the playlist folder when one is set; example:
						// folder "audio" and uri "a.mp3" open "audio/a.mp3".
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							infoTask = task;
							try {
								String filename = item.uri;
								if (playlist.folder != null && !"".equals(playlist.folder)) {
									filename = playlist.folder + "/" + filename;
								}
								task.execute(getAssets().openFd(filename));
							} catch (IOException e) {
								// A failed open clears the task and pending item and posts the
								// error display instead of leaving the progress dialog waiting.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio177556ShowInfoError(this));
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(callback);
							infoTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// With nothing to fetch, removal of the progress dialog is posted rather than
					// done while it is still being prepared.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the current modes; repeat starts
	 * from off, so any mode other than ONE_TRACK or ALL_TRACKS checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int rsrcId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					rsrcId = R.id.shuffle_mode_off;
				} else {
					rsrcId = R.id.shuffle_mode_on;
				}
				item = submenu.findItem(rsrcId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int rsrcId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						rsrcId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						rsrcId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = submenu.findItem(rsrcId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A grant for one of the three ringtone codes applies the matching TYPE_ to the stored row; a
	 * denial does nothing, and the pending pair is cleared after every result, including codes
	 * handled by super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults) {
		switch (requestCode) {
			case REQ_RINGTONE:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingItemIndex, TYPE_RINGTONE);
				}
				break;
			case REQ_NOTIFICATION_SOUND:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingItemIndex, TYPE_NOTIFICATION_SOUND);
				}
				break;
			case REQ_ALARM_SOUND:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingItemIndex, TYPE_ALARM_SOUND);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Only expandable lists are refreshed: an EXPANDED status re-runs the expansion and a SAVED
	 * status reloads with a one-day limit; other statuses leave the list alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio177556_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag is set before super builds the retained object.
		resumedFromConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Besides the track info fields and flags, the live scroll offset is read only while the
	 * dialog is showing; otherwise no offset is written and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressPending);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Binds the audio service once per start, starts and binds the cache service, registers the
	 * three local receivers, then refreshes the controls.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The player type preference is reread on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to and acquire the local audio service
		if (!audioServiceBound && !serviceBindRequested) {
			// Marked before bindService so a second onStart or playTrack before the connection
			// arrives does not bind again.
			serviceBindRequested = true;
			Intent intent = new Intent(
					AUDIO_SERVICE_ACTION_START,
					null,
					this,
					AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so unbinding in onStop does not by itself
		// end it.
		Intent cacheIntent = new Intent("com.mivorio.dev625086.app610955.AudioCache.action.START", null, this, AudioCacheService.class);
		startService(cacheIntent);
		cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Register an AudioServiceReceiver.
		if (audioServiceReceiver == null) {
			// Each receiver is registered only while its field is null; onStop unregisters it and
			// sets the field back to null, keeping one registration per start.
			IntentFilter audioStateChangedIntentFilter =
					new IntentFilter(BROADCAST_ACTION_STATE_CHANGED);
			audioStateChangedIntentFilter.addAction(
					BROADCAST_ACTION_NOW_PLAYING_TEXT_CHANGED);
			audioStateChangedIntentFilter.addAction(
					BROADCAST_ACTION_POSITION_CHANGED);
			audioStateChangedIntentFilter.addAction(
					BROADCAST_ACTION_TRACK_CHANGED);
			audioStateChangedIntentFilter.addAction(
					BROADCAST_ACTION_ERROR);
			audioStateChangedIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioStateChangedIntentFilter);
			}
		}

		// Register a SetRingtoneReceiver.
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter =
					new IntentFilter(RINGTONE_SET);
			setRingtoneIntentFilter.addAction(RINGTONE_ERROR);
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
			}
		}

		// Register a PlaylistManagerReceiver
		if (playlistManagerReceiver == null) {
			IntentFilter playlistIntentFilter =
					new IntentFilter(BROADCAST_ACTION_PLAYLIST_LOADED);
			playlistIntentFilter.addAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
			playlistIntentFilter.addAction(BROADCAST_ACTION_PLAYLIST_SAVED);
			playlistIntentFilter.addAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			playlistIntentFilter.addAction(BROADCAST_ACTION_PLAYLIST_ERROR);
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						playlistIntentFilter);
			}
		}

		// Runs before the audio service has connected on a fresh start, so the bar shows the idle
		// state until the connection callback refreshes it.
		updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Save the current list.
		if (playlistExpandable &&
				!Audio177556_PlaylistManager.isSavingOrExpanding(this)) {
			// An expandable list is saved unless the manager is already saving or expanding.
			savePlaylist();
		}

		// The sync task is cancelled so it stops touching the cache service after it is unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still pending, or one whose service disconnected, is released too.
		if (audioServiceBound || serviceBindRequested) {
			// Both bind flags are cleared so the next onStart binds afresh.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are dropped so the setters look them up again after the next start.
		trackTitleView = null;
		seekBar = null;

		// Collapses any spinner and clears the deferred spinner request.
		hideRefreshAction();
	}

	/**
	 * A background of -1 means no swatch colour, so only the icon colours are updated; otherwise
	 * the control bar takes the toolbar colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor,
	                                    int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * A negative row is ignored; any other row is played and tracked.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventKey();
		getActivityTitleForAnalytics();
		Analytics.track("Audio", "Play", "Audio177556");
	}

	/**
	 * Adds per-row items using the row index as item id, so onContextItemSelected knows which
	 * track was chosen; invalid rows get no menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu,
	                                int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);

		// The header shows the track title when the row has an item, or a generic title otherwise;
		// track info is offered only with an item.
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(DMI_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone option is offered only where hasTelephony() is true.
		if (showRingtoneOption && hasTelephony()) {
			menu.add(DMI_SET_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationOption) {
			menu.add(DMI_SET_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmOption) {
			menu.add(DMI_SET_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareOption) {
			menu.add(DMI_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/*
	 * Update the contents of the list when we notice a playlist is loaded.
	 */
	private void refreshList() {
		// The first call creates the adapter with this activity as click and context listener;
		// later calls hand it the new list. Scroll is restored, then any autoplay runs once the
		// service is bound.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio177556));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
		}
		restoreListScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay happens only when the service is stopped, or paused on a different
				// list, so it never interrupts playback already running.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrent)) {
					playTrack(autoPlayTrack);
				}
				// The launch track is consumed even when playback was skipped.
				autoPlayTrack = -1;
			} else {
				// Without a pending autoplay the flag is left untouched and nothing else happens.
				if (!autoPlayPending) {
					return;
				}
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrent)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Shuffle and repeat modes live in this private preferences file, separate from the activity's
	 * own preferences used for scroll state.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev625086.app610955.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored mode first; the list, the service and OFF are fallbacks used only if no
	 * preferences are returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Applies a repeat mode everywhere it is kept: the service, the displayed list, the indicator
	 * and the stored preference, then shows the message if there is one.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences sharedPreferences = getAudioPreferences();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the mode is stored before the method returns.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Returns OFF when nothing is stored; a stored name that is no RepeatMode constant makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences sharedPreferences = getAudioPreferences();
		if (sharedPreferences != null) {
			String modeStr = sharedPreferences.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());

			repeatMode = Playlist.RepeatMode.valueOf(modeStr);

		}
		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the last fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Setting SHUFFLE reshuffles the displayed list; the service's list is reshuffled too unless
	 * it is identical to the displayed one, so a shared list is not shuffled twice. Example:
	 * service holds a different copy, so both are shuffled.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !audioServicePlaylist.isIdenticalTo(playlist))) {
				audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences sharedPreferences = getAudioPreferences();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				// Stored under the PLAYLIST_MODE key, which loadShuffleMode reads back.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Returns SEQUENTIAL when nothing is stored; an unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences sharedPreferences = getAudioPreferences();
		if (sharedPreferences != null) {
			String modeStr = sharedPreferences.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());

			shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);

		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the row saved by saveListState, or row 0 when none was saved.
	 */
	private void restoreListScroll() {
		// Restore scroll location for list.
		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			int listIndex = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row and, when a list exists, its playback state name and
	 * current index, in the activity's private preferences.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// No row fully visible is stored as 0.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			// Save scroll location for list.
			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					// Save player state
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Hands the manager an empty list shell carrying this activity's name, id and modes, plus the
	 * four resource array ids and the file name, asks it to save after expanding, and shows the
	 * spinner; the result arrives as the expanded broadcast.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				PLAYLIST_MANAGER_ACTION_EXPAND,
				null,
				getApplicationContext(),
				Audio177556_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = PLAYLIST_ID;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = this.getClass().getName();
		Audio177556_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio177556_track_files);
		expandIntent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio177556_track_titles);
		expandIntent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio177556_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio177556_track_types);
		expandIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
		expandIntent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Asks the manager to read PLAYLIST_FILENAME, accepting a file within the given age; the
	 * answer comes as the loaded or not-loaded broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent(
				PLAYLIST_MANAGER_ACTION_LOAD,
				null,
				this,
				Audio177556_PlaylistManager.class);
		loadIntent.putExtra(
				PLAYLIST_MANAGER_EXTRA_FILENAME,
				PLAYLIST_FILENAME);
		loadIntent.putExtra(
				PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
				maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * The list is set on the manager before the save request is sent, since the intent itself
	 * carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				PLAYLIST_MANAGER_ACTION_SAVE,
				null,
				this,
				Audio177556_PlaylistManager.class);
		saveIntent.putExtra(
				PLAYLIST_MANAGER_EXTRA_FILENAME,
				PLAYLIST_FILENAME);
		Audio177556_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// Carries the service's current track and state over to a newly loaded playlist.
	private void syncWithServicePlaylist(Playlist newList) {
		// Gives the service a newly arrived list while keeping its track: if the service's list
		// differs from the displayed one and is a different playlist from the new one, the service
		// is left alone.
		if (audioService != null && newList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newList)) {
						return;
					}
					// The index is trusted only if it points at the service's current item;
					// otherwise the current item is searched in the new list, by item and then by
					// uri, giving -1 when not found.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newList.indexOf(currentItem);
							if (index == -1) {
								index = newList.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An invalid index leaves the new list's own current index in place.
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// Whenever the service holds a list, its playback state is copied onto the new
				// list; the service then adopts the new list either way.
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * False unless the cache service is bound and the path is non-empty and exists on disk.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(fileName).exists();
	}

	/**
	 * True only when the service is bound and holds the same playlist as the one displayed; most
	 * playback controls are gated on this.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Maps a TYPE_ value to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int rsrcId;
		switch (type) {
			case TYPE_ALARM_SOUND:
				rsrcId = R.string.alarm_sound;
				break;
			case TYPE_RINGTONE:
				rsrcId = R.string.ringtone;
				break;
			case TYPE_NOTIFICATION_SOUND:
				rsrcId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(rsrcId);
	}

	/**
	 * Before Android M no special grant is needed, so this is always true there.
	 */
	private boolean canWriteSettings() {
		boolean permissionGranted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionGranted = Settings.System.canWrite(this);
        }
		return permissionGranted;
	}

	/**
	 * Assumes telephony is present when the telephony service is unavailable; otherwise
	 * PHONE_TYPE_NONE means no phone.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	/**
	 * True only when external storage is mounted read-write.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Starts the spinner now if the refresh item exists; otherwise it records the request so
	 * onCreateOptionsMenu can start it.
	 */
	private void showRefreshAction() {
		boolean savePending = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			savePending = false;
		}
		startProgressPending = savePending;
	}

	/**
	 * Always clears the deferred request, even when there was no item to collapse.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressPending = false;
	}

	/**
	 * SHUFFLE keeps the current drawable with the active colour; sequential and any other mode
	 * reset the shuffle icon with the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon, told
	 * apart by active or inactive colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
				case ALL_TRACKS:
					view.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					view.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The view is looked up on first use and cached.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String str) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(str);
		}
	}

	/**
	 * Stops the timer and forces the label visible, because the timer may have stopped while the
	 * label was hidden.
	 */
	private void hideBlinkingLabel() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * statusText keeps the last title even when the view is missing, so it can be saved and
	 * restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Checks in order: external storage mounted, a list, a valid row, not a live stream, and
	 * telephony when a ringtone is asked for; each failure shows its own toast. On success
	 * SetRingtoneService gets the item, the list's folder and the type.
	 */
	private void setRingtoneForItem(int which, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(which)) {
					selectedItem = playlist.getItem(which);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(
								this,
										getString(R.string.unable_to_set_live_stream,
												getRingtoneTypeName(ringtoneType)
										),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev625086.app610955.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.mivorio.dev625086.app610955.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev625086.app610955.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)
					),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up the seek bar afresh each call. For the service's own list with a loaded track it
	 * sets max, position, both time labels and the title, and keeps progress updates going while
	 * playing; otherwise it resets everything to the idle state.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is replaced only when none is shown yet or it reads the no-track
					// text, so other texts such as error messages stay.
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						String title = audioService.getCurrentTitle();
						setTrackTitle(title);
					}
					int curTime = audioService.getPosition();
					String str;
					if (curTime != -1) {
						seekBar.setProgress(curTime);
						str = TimeFormat.format(curTime);
					} else {
						seekBar.setProgress(0);
						str = "0:00";
					}
					setCurrentTimeText(str);
					// Duration is read again for the total label; -1 shows 0:00.
					duration = audioService.getDuration();
					str = (duration != -1)
							? TimeFormat.format(duration)
							: "0:00";
					setTotalTimeText(str);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is installed on each refresh; user drags seek only while this
				// list is the service's, and the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
					                              int progress,
					                              boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							String timeStr = TimeFormat.format(progress);
							setCurrentTimeText(timeStr);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBarArg) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBarArg) {
					}
				});
				// Playing shows pause, otherwise play.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				hideBlinkingLabel();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
		}
	}

	/**
	 * Shows pause only when playing this activity's own list; otherwise play, so exactly one of
	 * the two is visible when both exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean show = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Moves the list cursor, then reads the row's item from the adapter; nothing is sent without
	 * an item or a service. The service gets the list and a play intent for the row.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null)
				? adapter.getItem(index)
				: null;
		if (item != null && audioService != null) {
			// Update the audio service
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent =
					new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass()
					);
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			startService(intent);
			// Dropped so the title view is looked up again on the next title update.
			trackTitleView = null;
			// If no connection exists yet, binding with the same intent lets the connection
			// callback refresh the controls; otherwise they are refreshed at once.
			if (!audioServiceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * Stores the request, then either explains and asks, asks directly, or, when storage access is
	 * already granted, applies the ringtone at once and clears the stored pair.
	 */
	private void requestRingtonePermission(int requestCode, int index) {
		pendingRingtoneType = requestCode;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The positive button asks using pendingRingtoneType as the request code, so the
				// answer returns to onRequestPermissionsResult under the same REQ_ code.
				DialogInterface.OnClickListener buttonListener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogBox,
							                    int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_NEGATIVE:
										// Request cancelled
										pendingRingtoneType = -1;
										pendingItemIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// Make the request
										ActivityCompat.requestPermissions(
												Audio177556.this,
												new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRingtoneType
										);
										break;
									default:
										// Request cancelled
										pendingRingtoneType = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Request cancelled
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				};
				String msg = getString(R.string.file_save_permission_request);
				showPermissionDialog(msg,
						buttonListener,
						cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			switch (requestCode) {
				case REQ_RINGTONE:
					setRingtoneForItem(index, TYPE_RINGTONE);
					break;
				case REQ_NOTIFICATION_SOUND:
					setRingtoneForItem(index, TYPE_NOTIFICATION_SOUND);
					break;
				case REQ_ALARM_SOUND:
					setRingtoneForItem(index, TYPE_ALARM_SOUND);
					break;
				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Stores the request and asks the user; OK opens the system write-settings screen for this
	 * package, whose return is handled under REQ_WRITE_SETTINGS in onActivityResult.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRingtoneType = requestCode;
		pendingItemIndex = index;

		DialogInterface.OnClickListener buttonListener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogBox,
					                    int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_NEGATIVE:
								// Request cancelled
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Launch settings to allow the user to make the change.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev625086.app610955"));
								startActivityForResult(intent, REQ_WRITE_SETTINGS);

								break;
							default:
								// Request cancelled
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Request cancelled
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		};
		String msg = getString(R.string.write_settings_permission_request);
		showPermissionDialog(msg,
				buttonListener,
				cancelListener);
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the button argument.
	 */
	private void showPermissionDialog(String msg,
	                                  DialogInterface.OnClickListener buttonListener,
	                                  DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder.setMessage(msg)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * Builds the share text: a title with artist, album and year in brackets, e.g. title "T",
	 * artist "A", album "B" gives "T (A, B)", then the uri after a space when shareable. Without a
	 * title only the uri is used; the result is passed to the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String statusText = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtistInfo = artist != null && artist.length() > 0;
				boolean hasAlbumInfo = album != null && album.length() > 0;
				boolean hasYearInfo = year != null && year.length() > 0;
				String extraInfo = "";
				if (hasArtistInfo || hasAlbumInfo || hasYearInfo) {
					extraInfo = title + " (";
					if (hasArtistInfo) {
						extraInfo += artist;
						if (hasAlbumInfo) {
							extraInfo += ", " + album;
						}
						if (hasYearInfo) {
							extraInfo += ", " + year;
						}
					} else if (hasAlbumInfo) {
						extraInfo += album;
						if (hasYearInfo) {
							extraInfo += ", " + year;
						}
					} else if (hasYearInfo) {
						extraInfo += year;
					}
					extraInfo += ")";
				} else {
					extraInfo = item.title;
				}

				if (item.isShareable()) {
					if (extraInfo.length() > 0) {
						extraInfo += " ";
					}
					extraInfo += item.uri;
				}
				statusText = extraInfo;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					statusText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, statusText);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio177556_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

	/**
	 * Clears the fetch state so a later request starts fresh.
	 */
	void resetTrackInfoState() {
		infoTask = null;
		pendingItem = null;
	}

	/**
	 * Only resets the saved scroll offset to the top.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Removes the progress dialog so the next showDialog builds a new one.
	 */
	void hideTrackInfoProgress() {
		removeDialog(3);
	}

	/**
	 * Clears the fetch state at once, then on the UI thread swaps the progress dialog for the info
	 * dialog, filled with station details when real info is present, or just the title and
	 * description otherwise.
	 */
	void showTrackInfo(final AudioItem item,
	                           final ShoutcastInfo info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// Construct the title info
					StringBuilder resultText = new StringBuilder();
					String lineSeparator = System.getProperty("line.separator");
					String title;

					boolean showingInfo;
					if (info != null &&
							info != ShoutcastInfo.empty()) {
						String sourceTitle = item.title;
						// A non-empty current song is appended below the station title after two
						// line separators.
						if (info.getCurrentSong().length() > 0) {
							sourceTitle += lineSeparator + lineSeparator + info.getCurrentSong();
						}
						title = sourceTitle;

						// A non-zero online value is shown as online.
						resultText.append(getString(info.online != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline));

						resultText.append(lineSeparator);
						// Current and unique listener counts share one formatted line, followed by
						// peak, max and bitrate lines.
						String listeners = getString(
								R.string.metadata_current_listeners,
								info.currentListeners,
								info.uniqueListeners
								);
						resultText.append(listeners);

						resultText.append(lineSeparator);
						String peakListeners = getString(
								R.string.metadata_peak_listeners,
								info.peakListeners
								);
						resultText.append(peakListeners);

						resultText.append(lineSeparator);
						String maxListeners = getString(
								R.string.metadata_max_listeners,
								info.maxListeners
								);
						resultText.append(maxListeners);

						resultText.append(lineSeparator);
						String bitrate = getString(
								R.string.metadata_bitrate,
								info.bitrate
								);
						resultText.append(bitrate);

						showingInfo = true;
					} else {
						title = item.title;
						showingInfo = false;
					}

					trackInfoTitle = title;
					trackInfoShoutcast = showingInfo
							? resultText.toString()
							: "";

					// Artist, album and year are blanked because station info carries none of
					// them; the description comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Empty or null messages are skipped; otherwise the one reused toast gets the new text and is
	 * shown.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Works out the active colour from the argument or, for -1, the toolbar theme's primary text
	 * colour; the inactive colour is the theme's secondary colour for it. Transport controls and
	 * labels get the active colour, the mode indicators the inactive one until their own update
	 * runs.
	 */
	private void applyThemeColors(int themeColor) {
		if (themeColor == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				Context themeContext = ThemeUtils.createThemedContext(this, themeResId);
				int primaryTextColor = ThemeUtils.getPrimaryTextColor(themeContext);
				activeIconColor = primaryTextColor;
			}
		} else {
			activeIconColor = themeColor;
		}

		inactiveIconColor  = activeIconColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			Context themeContext = ThemeUtils.createThemedContext(this, themeResId);
			int secondaryColor = ThemeUtils.getSecondaryColor(themeContext, activeIconColor);
			inactiveIconColor  = secondaryColor;
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeIconColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeIconColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeIconColor);
		}
	}

	/**
	 * False for a null uri; otherwise true unless it equals lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

}

/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies and a playlist manager
 * service loads, expands and saves the list in the background. The playlist is either built
 * directly from resource arrays or requested from Audio177566_PlaylistManager, which answers with
 * local broadcasts that PlaylistManagerReceiver turns into a new `playlist`, then hands to the
 * service through syncServicePlaylist. onStart binds both services and registers the receivers,
 * and onStop saves, unbinds and unregisters them. The service-connection callbacks finish work
 * queued before binding completed, such as an auto-play track. Shuffle and repeat modes live in
 * shared preferences, and the track-info dialog state is written to the instance Bundle so it
 * survives recreation.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

import com.mivorio.dev625086.app610955.AudioService.PlaybackState;
import com.mivorio.dev625086.app610955.CacheItem.CacheState;
import com.mivorio.dev625086.app610955.Playlist.PlaylistSource;
import com.mivorio.dev625086.app610955.Playlist.PlaylistTrigger;
import com.mivorio.dev625086.app610955.Playlist.RepeatMode;
import com.mivorio.dev625086.app610955.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so all list and button input arrives at methods of this class.
 */
public class Audio177566 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static final String PLAYLIST_FILENAME = "Audio177566_playlist.json";
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static final String AUDIO_CACHE_FILENAME_OLD = "Audio177566_cache.dat";
/**
 * 24 * 60 * 60 * 1000 = 86,400,000 ms, a one-day maximum age. The first factor is a long, so the
 * whole product is computed in long arithmetic.
 */
private static final long INITIAL_EXPAND_ALLOW_MILLISECS = 24L * 60 * 60 * 1000;
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * These three keys go into the activity's own getPreferences store in saveListState. Only
	 * listIndexKey is read back, by restoreListState.
	 */
	private static final String listIndexKey = "listIndex";
	private static final String playerStateKey = "playerState";
	private static final String currentTrackKey = "currentTrack";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	/**
	 * The key string differs from the constant's name. The value stored under it is
	 * refreshPending, which records that the refresh spinner was requested before the options menu
	 * existed.
	 */
	private static final String START_REFRESH_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
  /**
   * Ids passed to showDialog and removeDialog. onCreateDialog and onPrepareDialog switch on them
   * to build and fill the managed dialogs.
   */
  static final int DIALOG_SHOWING_TRACK_INFO = 2;
static final int DIALOG_GETTING_TRACK_INFO = 3; 
	private static boolean initialized = true;
      private int toolbarColor;
    int titleIndex = -1;
  private LocalBroadcastManager broadcastManager;
  
   /**
    * Static, so every instance of this activity shares one checker.
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
private String statusText;
  
  private SeekBar seekBar;
  private ImageButton playButton, pauseButton;
  /**
   * serviceBound becomes true in onServiceConnected. bindPending is set before each bindService
   * call so onStart does not bind a second time while a connection is still on its way. onStop
   * unbinds when either flag is set.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
private AudioService audioService;
private AudioServiceReceiver audioServiceReceiver;
private SetRingtoneReceiver ringtoneReceiver;
private PlaylistManagerReceiver playlistReceiver;
/**
 * Receives the AudioService instance once the binding from onStart or playTrack completes. It then
 * reconciles the service's playlist with the local one and runs any queued auto-play.
 */
private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
      // The binder is cast to AudioBinder and the service object is read from its
      // serviceReference, so this code assumes the service returns that binder type.
      audioService = (AudioService) ((AudioBinder) binder).serviceReference.get();
      serviceBound = true;
	  // The UI is refreshed right away, because the onStart call to updateSeekBarAndState ran
	  // before any service was bound and reset the controls to "no track".
	  updateSeekBarAndState();
	  
  // if the service was paused while this activity was away, start the blinker on the time display
if (audioService != null && isPlayingThisPlaylist()) {
// A paused service on this playlist starts the blinking time display, the same cue the Paused
// state broadcast gives.
if (audioService.getPlaybackState() == PlaybackState.Paused) {
if (blinkTimer != null) blinkTimer.start();
        }
      }
      
	  // compare the playlist used by the service with the local playlist
	 if (playlist != null && audioService != null) {
	 // Three outcomes are possible. An empty or missing service playlist takes the local one. A
	 // service playlist that isSameAs the local one replaces the local field, so the activity and
	 // the service share a single object with one current index and playback state. Any other
	 // service playlist is left alone.
	 final Playlist servicePlaylist = audioService.getPlaylist();
	 if (servicePlaylist == null || servicePlaylist.size() == 0) {
	 // service playlist is missing or empty: hand it the activity's
	audioService.setPlaylist(playlist);
  audioService.startIndex = 0;
audioService.setAutoStart(false);
}
	 else if (playlist.isSameAs(servicePlaylist)) {
	// the service holds the same playlist: use its instance
   playlist = servicePlaylist;
   audioService.startIndex = 0;
	   audioService.setAutoStart(false);
	   // now that we have the service's playlist: update the adapter
	final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    if (adapter != null) {
   adapter.setPlaylist(servicePlaylist);
   }
   }
  
  // handle any pending plays:
 if (autoPlayTrack >= 0) {
   // autoPlayTrack comes from the "AutoPlayTrack" intent extra read in onCreate. It is cleared
   // once used so that a reconnect does not restart the track.
   playTrack(autoPlayTrack);
   autoPlayTrack = -1;
   restorePending = false;
   } else if (restorePending) {
   playTrack(0);
   restorePending = false;
	   }
	 }
	   // Shuffle and repeat icons are repainted last, after the playlist may have been swapped,
	   // because getShuffleMode and getRepeatMode can fall back to the playlist's modes.
	   updateModeIndicators();
	   }
	  
	  @Override
	  public void onServiceDisconnected(final ComponentName name) {
      serviceBound = false;
    }
    };
    
private AudioCacheService audioCacheService;
private boolean cacheBound;
private CacheSyncTask cacheTask;
/**
 * Once the cache service is bound, it is pointed at the current cache file and any records in the
 * older file are merged in, before CacheSyncTask reconciles the playlist against the cache.
 */
private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
      audioCacheService = (AudioCacheService) ((AudioBinder) binder).serviceReference.get();
      cacheBound = true;
      audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
	  
	  // The merge runs before the sync task starts, so entries kept only in the old file are also
	  // seen by the task.
	  audioCacheService.mergeAndDelete(AUDIO_CACHE_FILENAME_OLD);
	  // A new task is created on each connection. onStop cancels the one held in cacheTask.
	  cacheTask = new CacheSyncTask();
	  cacheTask.activity = Audio177566.this;
	  cacheTask.execute();
    }
    
	 @Override
	 public void onServiceDisconnected(final ComponentName name) {
      cacheBound = false;
      // The cache controller is dropped when the cache service disconnects.
      cacheController = null;
    }
    };

/**
 * Each tick applies the current timeBlinkVisible value and then flips it, so successive ticks
 * alternate between hiding and showing the current-time text. resetTimeBlink stops the timer and
 * forces the text visible again.
 */
private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
@Override
public void run() {
if (currentTimeView != null) {
final int visibility;
if (timeBlinkVisible) visibility = View.VISIBLE;
else visibility = View.INVISIBLE;
currentTimeView.setVisibility(visibility);
timeBlinkVisible = !timeBlinkVisible;
}
}
});
    
  /**
   * The list shown by the adapter. It is replaced when the service already holds an equal list or
   * when the playlist manager delivers a loaded or expanded list, so other code must not keep a
   * copy of the old reference.
   */
  private Playlist playlist;
  private CacheController cacheController;
private View trackInfoView;
/**
 * The track-info fields below are what onPrepareDialog renders. They are saved and restored
 * through the Bundle so the dialog can be rebuilt after a configuration change.
 */
boolean showingTrackInfo;
int trackInfoScrollY;
String trackInfoTitle;
String trackInfoAlbum;
String trackInfoArtist;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;
/**
 * pendingItem is the item whose info is being fetched, and pendingTask is the background task
 * fetching it. Both are cleared when a result arrives, on cancel and in onDestroy.
 */
AudioItem pendingItem;
TrackInfoTask pendingTask;
/**
 * Compared against a stream URI by isNewMetadataHtml. It is volatile because the info tasks'
 * callbacks may touch it off the main thread.
 */
volatile String lastBadHtml;
/**
 * playlistExpandable decides whether the list comes from the playlist manager. restorePending asks
 * the service callback or refreshAdapter to start track 0. retainingInstance is raised in
 * onRetainCustomNonConfigurationInstance and cleared in onPause.
 */
private boolean playlistExpandable, restorePending, retainingInstance;
      private MenuItem refreshMenuItem;
    /**
     * needRefresh keeps the refresh item in the options menu. refreshPending defers showing its
     * spinner until that item exists.
     */
    private boolean refreshPending, needRefresh;
  
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
/**
 * These carry the context-menu group (1 ringtone, 2 notification, 3 alarm) and the track index
 * across the confirm dialog, the system settings screen and the permission callback. -1 means
 * nothing is pending.
 */
private int pendingRequestCode = -1, pendingItemIndex = -1;
   private PlayerType playerType = PlayerType.STREAM;
      private Toast toast = null; 
	  /**
	   * Placeholders until applyThemeColors derives the real active and inactive tints from the
	   * toolbar theme.
	   */
	  private int
      activeColor = 0xDFFFFFFF, 
      inactiveColor = 0xDFFFFFFF; 
	  /**
	   * Gates for the ringtone, notification, alarm and share entries, both when building the
	   * context menu and when handling a selection.
	   */
	  private boolean
      ringtoneAllowed = true, 
      notificationAllowed = true, 
      alarmAllowed = true, 
      shareAllowed = true,
	  shareMenuVisible = true;
	  private boolean timeBlinkVisible = false;
 private final Handler handler = new Handler();
  /**
   * Refreshes the seek bar and time once, then reposts itself every 1000 ms only while the service
   * reports playing, so pausing or stopping ends the loop without an explicit cancel.
   */
  private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
        if (audioService != null) {
          if (seekBar != null) {
            final int currentPosition = audioService.getPosition();
            String displayTime;
            if (currentPosition != -1) {
              seekBar.setProgress(currentPosition);
              displayTime = TimeFormat.format(currentPosition);
            } else {
              seekBar.setProgress(currentPosition);
              displayTime = "0:00";
            }
            setCurrentTimeText(displayTime);
            // The repost goes through the seek bar's own message queue. A null seekBar, for
            // example after onStop clears it, ends the loop at the next run.
            if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    };
    
	  private int rotation = -1; 
      
    /**
     * The track to start once both the playlist and the service are ready. -1 means none.
     */
    private int autoPlayTrack = -1;
    
  @Override
  protected boolean getHandleCustomWindowColor() {
    return(false);
  }
  
   @Override
   protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio177566_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity() {
    return(false);
  }
  
  /**
   * Runs a ringtone-type action (1, 2 or 3) for a track once write-external-storage permission is
   * held. If it is missing, the request is made (after a rationale dialog when the system asks for
   * one), and the stored pending values let onRequestPermissionsResult finish the job. If it is
   * already granted, the action runs now and the pending values are cleared.
   */
  private void requestStoragePermissionFor(final int action, final int item) {
   pendingRequestCode = action;
pendingItemIndex = item;
if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
// The rationale dialog appears only when the system reports that the user declined before.
// Otherwise the permission request is made directly.
if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
// display simple confirm dialog with ok and cancel buttons:
showConfirmDialog(getString(R.string.file_save_permission_request), 
new DialogInterface.OnClickListener() {
@Override
public void onClick(final DialogInterface dialog, final int which) {
switch (which) {
case DialogInterface.BUTTON_POSITIVE:
// The request code equals the action, so onRequestPermissionsResult can map codes 1–3 back to the
// same ringtone types used below.
ActivityCompat.requestPermissions(Audio177566.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
break;
default:
// Any button other than OK, including cancel, drops the pending action so a later permission
// result cannot apply it.
pendingRequestCode = -1;
pendingItemIndex = -1;
break;
}
}
}, 
new DialogInterface.OnCancelListener() {
@Override
public void onCancel(final DialogInterface dialog) {
pendingRequestCode = -1;
pendingItemIndex = -1;
}
}
);
}
else {
ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, action);
}
}
else {
// Permission is already granted. For example, action 2 with item 5 makes track 5 the notification
// sound.
switch (action) {
case 1:
setRingtoneForItem(item, RingtoneManager.TYPE_RINGTONE);
break;
case 2:
setRingtoneForItem(item, RingtoneManager.TYPE_NOTIFICATION);
break;
case 3:
setRingtoneForItem(item, RingtoneManager.TYPE_ALARM);
break;
}
pendingRequestCode = -1;
pendingItemIndex = -1;
}
}

/**
 * On devices that require it, asks the user to allow system settings changes. The system screen is
 * opened with request code 50, and onActivityResult resumes the chain into
 * requestStoragePermissionFor.
 */
private void requestWriteSettingsFor(final int action, final int item) {
pendingRequestCode = action;
pendingItemIndex = item;
showConfirmDialog(getString(R.string.write_settings_permission_request), 
new DialogInterface.OnClickListener() {
@Override
public void onClick(final DialogInterface dialog, final int which) {
switch (which) {
case DialogInterface.BUTTON_POSITIVE:
// The data URI targets this app's package, so the settings screen opens on this app's own toggle.
Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
intent.setData(Uri.parse("package:com.mivorio.dev625086.app610955"));
startActivityForResult(intent, 50);
break;
default:
pendingRequestCode = -1;
pendingItemIndex = -1;
break;
}
}
}, 
new DialogInterface.OnCancelListener() {
@Override
public void onCancel(final DialogInterface dialog) {
pendingRequestCode = -1;
pendingItemIndex = -1;
}
}
);
}

/**
 * OK and Cancel share one click listener, which tells them apart through the `which` argument.
 * Dismissing by back or outside touch goes to cancelListener instead.
 */
private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
}

/**
 * Code 50 is the return from the write-settings screen. Access is checked again with
 * canWriteSettings rather than from the response code, and only then does the stored action
 * continue to the storage-permission step.
 */
@Override 
public void onActivityResult(final int requestCode, final int responseCode, final Intent data) {
switch (requestCode) {
case 50:
if (canWriteSettings()) {
if (pendingRequestCode != -1 && pendingItemIndex != -1) {
requestStoragePermissionFor(pendingRequestCode, pendingItemIndex);
}
}
else {
pendingRequestCode = -1;
pendingItemIndex = -1;
}
break;
}
super.onActivityResult(requestCode, responseCode, data);
}

/**
 * Request codes 1–3 match the context-menu groups. A grant applies the matching ringtone type to
 * the stored item, and a denial does nothing. Every path clears the pending values at the end.
 */
@Override
public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
switch (requestCode) {
case 1:
if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
}
break;
case 2:
if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
}
break;
case 3:
if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
}
break;
default:
super.onRequestPermissionsResult(requestCode, permissions, grantResults);
break;
}
pendingRequestCode = -1;
pendingItemIndex = -1;
}

/**
 * Asks the playlist manager service to load the saved playlist file, accepting a copy no older
 * than maxAgeMillisecs. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
 * broadcast.
 */
private void loadPlaylistWithMaxAge(final long maxAgeMillisecs) {
Intent intent = new Intent("com.mivorio.dev625086.app610955.Audio177566.PlaylistManager.action.LOAD", null, this, Audio177566_PlaylistManager.class);
intent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
intent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
startService(intent);
}

void resetTrackInfoState() {
pendingTask = null;
pendingItem = null;
}

void updateTrackInfoViews() {
trackInfoScrollY = 0;
}

void hideTrackInfoProgress() {
removeDialog(DIALOG_GETTING_TRACK_INFO);
}

/**
 * Called by the station-info callback with a finished result. The pending fetch is cleared, then
 * the UI work is posted to the handler, which was created on the main thread, because dialogs must
 * be shown from that thread.
 */
void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
pendingTask = null;
pendingItem = null;
if (handler != null) handler.post(new Runnable() {
@Override
public void run() {
removeDialog(DIALOG_GETTING_TRACK_INFO);
String shoutcast = "";
// An info object that is the one returned by ShoutcastInfo.empty() counts as no station info, and
// only the item title is shown.
if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
final String newline = System.getProperty("line.separator");
if (shoutcastInfo.getCurrentSong().length() > 0) {
// With a current song the title gains two line breaks. For example, title "Radio One" and song
// "Tune" give "Radio One", a blank line, then "Tune".
trackInfoTitle = item.title + newline + newline + shoutcastInfo.getCurrentSong();
}
else {
trackInfoTitle = item.title;
}
final String statusText;
// A non-zero online value selects the online status text, and zero selects offline.
if (shoutcastInfo.online != 0) {
statusText = getString(R.string.metadata_status_online);
}
else {
statusText = getString(R.string.metadata_status_offline);
}
// Builds five lines: status, current and unique listeners, peak, maximum, and bitrate.
// onPrepareDialog shows this block only when it is non-empty.
shoutcast = statusText + newline + 
getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline + 
getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline + 
getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline + 
getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
}
else {
trackInfoTitle = item.title;
}
trackInfoShoutcast = shoutcast;
// Stream info carries no artist, album or year, so those sections are emptied and onPrepareDialog
// hides them.
trackInfoArtist = "";
trackInfoAlbum = "";
trackInfoYear = "";
trackInfoDescription = item.description;
trackInfoScrollY = 0;
showingTrackInfo = true;
// showDialog triggers onPrepareDialog, which copies the fields set above into the dialog's views.
showDialog(DIALOG_SHOWING_TRACK_INFO);
isNewMetadataHtml(item.uri);
}
});
}
  
  @Override
  protected boolean isToolbarEnabled() {
    return(true);
  }
  
    private static String getEventName() {
    return("Audio".toLowerCase() + "_event");
  }
  
@Override 
public void onBackPressed() {
super.onBackPressed();
}
  
  @Override
  protected void onUserLeaveHint() {
  }
  
/**
 * Sets up the controls, the list and any saved state, then picks the playlist source. If the
 * manager service is not already loading, an expandable playlist is requested from it and a fixed
 * one is built from resources. If a load is already in progress, for example after a rotation, no
 * second request is sent.
 */
@Override
  public void onCreate(final Bundle state) {
  
    super.onCreate(state);
    
    broadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Audio177566_activity_title);
// The music-control bar is inflated from a stub, so the control lookups below depend on this
// inflation running first.
ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
    musicControlsStub.setLayoutResource(R.layout.music_controls);
    // NO_ID leaves the inflated layout with its own declared id instead of giving it the stub's
    // id.
    musicControlsStub.setInflatedId(View.NO_ID);
    View musicControls = musicControlsStub.inflate();
    // hide the stub if inflation fails
    if (musicControls == null) {
    musicControlsStub.setVisibility(View.GONE);
  } 
  }
    // Play and pause are cached in fields because updatePlayPauseButtons toggles their visibility
    // often. The other buttons only need a click listener.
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
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
  ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The list's size does not depend on its contents, which lets the RecyclerView skip
    // re-measuring when rows change.
    recyclerView.setHasFixedSize(true);
	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);
    
    // Looked up once. The share text uses this index when no track title is available.
    if (titleIndex == -1) {
    titleIndex = AppTitles.getTitleIndex(this);
	}    

    boolean showTrackInfo = false;

    // When the activity is recreated, the track-info and refresh state are restored. A saved
    // pendingItem means an info fetch was in progress, so it counts as showing info for the
    // load-age choice below.
    if (state != null) {
      showTrackInfo = state.getBoolean(SHOWING_TRACK_INFO);
      showingTrackInfo = showTrackInfo;
      lastBadHtml = state.getString(LAST_BAD_HTML);
      pendingItem = state.getParcelable(GETTING_TRACK_INFO);
      if (pendingItem != null) {
        showTrackInfo = true;
      }
      trackInfoTitle = state.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = state.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = state.getString(TRACK_INFO_ARTIST);
      trackInfoYear = state.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = state.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = state.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = state.getInt(TRACK_INFO_SCROLLY, 0);
      statusText = state.getString(STATUS_TEXT);
   // Puts the last status line back in the title view immediately, before any service is bound.
   if (statusText != null) {
   setTrackTitle(statusText);
   }
   refreshPending = state.getBoolean(START_REFRESH_WHEN_ACTION_READY);
      needRefresh = state.getBoolean(NEED_REFRESH_ACTION);
      playlistExpandable = state.getBoolean(PLAYLIST_IS_EXPANDABLE);
      }
  
  final Intent intent = getIntent();
   if (intent != null) {
   // -1 when the extra is absent, meaning no auto-play.
   autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
   intent.getBooleanExtra("fromNotification", false);
   }
   
   restorePending = false;
          
    // isLoading tells a fresh start apart from a recreation during an ongoing load, which avoids
    // sending a duplicate LOAD request.
    if (!Audio177566_PlaylistManager.isLoading(this)) {
// Decides from the track-type and track-file arrays whether the list can grow. Only then does it
// depend on the manager service and the refresh menu item.
playlistExpandable = Playlist.isExpandable(this, R.array.Audio177566_track_types, R.array.Audio177566_track_files);
    if (playlistExpandable) {
  // set this to true immediately (rather than waiting 
  // for onSaveInstanceState); otherwise the menu item may not show 
  // if a rotation occures before the loading is complete.
    needRefresh = true;
    
    // a max age of zero is used while track info is shown
loadPlaylistWithMaxAge(!showingTrackInfo && !showTrackInfo ? INITIAL_EXPAND_ALLOW_MILLISECS : 0L);
} else {
// A fixed playlist is built synchronously from the resource arrays, with the stored shuffle and
// repeat modes and the class name as its id.
Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
builder.name = "Audio177566/playlist_0";
builder = builder.fromResources(this, R.array.Audio177566_track_files, R.array.Audio177566_track_titles, R.array.Audio177566_track_descriptions, R.array.Audio177566_track_types);
builder.source = PlaylistSource.AUTOMATIC;
     builder.shuffleMode = getShuffleMode();
 builder.repeatMode = getRepeatMode();
// The class name is used as the playlist id, which lets the id passed to the service identify this
// activity's list.
builder.id = getClass().getName();
 playlist = builder.build();

// With a fixed list the adapter can be attached at once. Expandable lists attach theirs when
// PLAYLIST_LOADED arrives.
refreshAdapter();
}
}
else {
// needRefresh and playlistExpandable are recomputed only on a cold start. On recreation the values
// restored from the Bundle are kept.
if (state == null) {
// only display refresh if it is expandable
needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio177566_track_types, R.array.Audio177566_track_files);
}
// show the spinner-enabled refresh action if load has already completed
 if (Audio177566_PlaylistManager.isExpanding(this)) {
// When the manager is mid-expansion the spinner is requested. If the menu item does not exist yet,
// showRefreshAction records the request for onCreateOptionsMenu to replay.
showRefreshAction();
}
}

      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

// The display rotation at creation is recorded in the rotation field.
final WindowManager mgr = (WindowManager)getSystemService(WINDOW_SERVICE);
final Display disp = mgr.getDefaultDisplay();
if (disp != null) {
rotation = disp.getRotation();
}

// make sure the initial state is applied (with default toolbar theme color):
applyThemeColors(-1);

    }

/**
 * Managed dialogs are created once per id and reused until removeDialog. The info dialog keeps its
 * inflated view in trackInfoView for onPrepareDialog and onSaveInstanceState.
 */
@Override
protected Dialog onCreateDialog(final int id) {
Dialog dialog;
switch (id) {
case DIALOG_SHOWING_TRACK_INFO:
trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
@Override
public void onClick(final DialogInterface dialogInterface, final int which) {
// Closing the info dialog by OK or by cancel clears the flag, so a later recreation does not
// reopen it.
showingTrackInfo = false;
}
}).setOnCancelListener(new DialogInterface.OnCancelListener() {
@Override
public void onCancel(final DialogInterface dialogInterface) {
showingTrackInfo = false;
}
}).create();
break;
case DIALOG_GETTING_TRACK_INFO:
final ProgressDialog progressDialog = new ProgressDialog(this);
dialog = progressDialog;
progressDialog.setMessage(getString(R.string.getting_track_info));
progressDialog.setIndeterminate(true);
// Cancelling the progress dialog cancels the running info task and removes the dialog, so the next
// request creates and prepares it again.
progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
@Override
public void onCancel(final DialogInterface dialogInterface) {
if (pendingTask != null) {
pendingTask.cancel(true);
pendingTask = null;
pendingItem = null;
removeDialog(DIALOG_GETTING_TRACK_INFO);
}
}
});
break;
default:
dialog = super.onCreateDialog(id);
break;
}
return dialog;
}

/**
 * Runs on every showDialog. For the info dialog it fills each section from the fields. For the
 * progress dialog it starts the background fetch that matches the pending item's kind.
 */
@Override
protected void onPrepareDialog(final int id, final Dialog dialog) {
super.onPrepareDialog(id, dialog);
if (id == DIALOG_SHOWING_TRACK_INFO) {
// Each section (artist, album, year, station, description) is a heading, a divider and a text
// view. All three are hidden when the field is null or empty.
if (showingTrackInfo && trackInfoView != null) {
TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
if (titleText != null) {
// A missing or empty title is replaced by the no-title string, so the title line is never hidden.
titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
}
View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
View artistLine = trackInfoView.findViewById(R.id.artist_line);
TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
if (artistText != null) {
artistText.setText(trackInfoArtist);
artistText.setVisibility(View.VISIBLE);
}
}
else {
if (artistHeading != null) artistHeading.setVisibility(View.GONE);
if (artistLine != null) artistLine.setVisibility(View.GONE);
if (artistText != null) artistText.setVisibility(View.GONE);
}
View albumHeading = trackInfoView.findViewById(R.id.album_heading);
View albumLine = trackInfoView.findViewById(R.id.album_line);
TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
if (albumText != null) {
albumText.setText(trackInfoAlbum);
albumText.setVisibility(View.VISIBLE);
}
}
else {
if (albumHeading != null) albumHeading.setVisibility(View.GONE);
if (albumLine != null) albumLine.setVisibility(View.GONE);
if (albumText != null) albumText.setVisibility(View.GONE);
}
View yearHeading = trackInfoView.findViewById(R.id.year_heading);
View yearLine = trackInfoView.findViewById(R.id.year_line);
TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
if (trackInfoYear != null && trackInfoYear.length() > 0) {
if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
if (yearText != null) {
yearText.setText(trackInfoYear);
yearText.setVisibility(View.VISIBLE);
}
}
else {
if (yearHeading != null) yearHeading.setVisibility(View.GONE);
if (yearLine != null) yearLine.setVisibility(View.GONE);
if (yearText != null) yearText.setVisibility(View.GONE);
}
View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
if (shoutcastText != null) {
shoutcastText.setText(trackInfoShoutcast);
shoutcastText.setVisibility(View.VISIBLE);
}
}
else {
if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
}
View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
View descriptionLine = trackInfoView.findViewById(R.id.description_line);
TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
if (descriptionText != null) {
descriptionText.setText(trackInfoDescription);
descriptionText.setVisibility(View.VISIBLE);
// The saved scroll offset is restored only when there is a description, since that is the part
// that makes the dialog scroll.
final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
if (scrollView != null) {
// restore the saved scroll position once laid out
scrollView.post(new Runnable() {
@Override
public void run() {
// Posting delays the scroll until after layout. Scrolling earlier would be clamped against a view
// that has not been measured yet.
scrollView.scrollTo(0, trackInfoScrollY);
}
});
}
}
}
else {
if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
if (descriptionText != null) descriptionText.setVisibility(View.GONE);
}
}
}
else if (id == DIALOG_GETTING_TRACK_INFO) {
// Three fetch paths follow: live streams query station info, asset files are read through a file
// descriptor, and any other item is fetched remotely by its URI.
final AudioItem trackItem = pendingItem;
if (trackItem != null) {
if (trackItem.type.isLiveStream()) {
// A stream URI equal to lastBadHtml skips the station query and shows the item's own info straight
// away.
if (isNewMetadataHtml(trackItem.uri)) {
pendingItem = trackItem;
final StationInfoTask shoutcastTask = new StationInfoTask(new Audio177566StationInfoCallback(this, trackItem));
pendingTask = shoutcastTask;
shoutcastTask.execute(new String[] { trackItem.uri });
return;
}
// The item info is shown through a posted runnable rather than inline, so it runs after the dialog
// has finished preparing.
handler.post(new Audio177566ShowItemInfo(this, trackItem));
return;
}
pendingItem = trackItem;
final InfoCallback listener = new Audio177566TrackInfoCallback(this, trackItem);
// Asset tracks are read from the APK's assets. The descriptor is opened here on the main thread
// and handed to the task.
if (trackItem.isAsset()) {
final AssetInfoTask assetTask = new AssetInfoTask(listener);
pendingTask = assetTask;
try {
final String fileName = trackItem.uri;
final String folder = playlist.folder;
// With folder "tracks" and uri "a.mp3" the path is "tracks/a.mp3". A null or empty folder leaves
// just "a.mp3".
final String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
return;
}
catch (IOException e) {
e.printStackTrace();
pendingTask = null;
pendingItem = null;
if (handler != null) handler.post(new Audio177566ShowInfoError(this));
return;
}
}
final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
pendingTask = remoteTask;
remoteTask.execute(new String[] { trackItem.uri });
return;
}
// With no pending item, for example when the dialog is restored after the fetch already ended, the
// progress dialog is simply removed.
if (handler != null) handler.post(new Runnable() {
@Override
public void run() {
removeDialog(DIALOG_GETTING_TRACK_INFO);
}
});
}
}
    
/**
 * A toolbarItemsColor of -1 means "use the toolbar theme's primary text color". The inactive tint
 * is derived from the active one, and both are applied to the transport controls. Shuffle and
 * repeat start with the inactive tint until updateModeIndicators recolors them.
 */
private void applyThemeColors(final int toolbarItemsColor) 
{
	if (toolbarItemsColor == -1) {
			    final int toolbarThemeStyleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
       if (toolbarThemeStyleId != 0) {
      final int defaultTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeStyleId));
activeColor = defaultTint;
   }
   }
   else {
   activeColor = toolbarItemsColor;
   }
	
    // If the theme attribute cannot be resolved, the inactive tint equals the active one.
    inactiveColor = activeColor;
	int toolbarThemeStyleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
  if (toolbarThemeStyleId != 0) {
  inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeStyleId), activeColor);
   }
  
android.widget.ImageView playButton = (ImageView) findViewById(R.id.play);
if (playButton != null) playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
android.widget.ImageView pauseButton = (ImageView) findViewById(R.id.pause);
if (pauseButton != null) pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
TextView titleText = (TextView) findViewById(R.id.track_title);
if (titleText != null) titleText.setTextColor(activeColor);
TextView timeText = (TextView) findViewById(R.id.time_current);
if (timeText != null) timeText.setTextColor(activeColor);
android.widget.ImageView prevButton = (ImageView) findViewById(R.id.prev);
if (prevButton != null) prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
android.widget.ImageView nextButton = (ImageView) findViewById(R.id.next);
if (nextButton != null) nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
android.widget.ImageView shuffleBtn = (ImageView) findViewById(R.id.indicator_shuffle);
if (shuffleBtn != null) shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
android.widget.ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
if (repeatBtn != null) repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
TextView timeTextTot = (TextView) findViewById(R.id.time_total);
if (timeTextTot != null) timeTextTot.setTextColor(activeColor);
}
    
   /**
    * A background color of -1 leaves the control bar unchanged, and the item color is still
    * applied, with -1 again meaning the theme default.
    */
   @Override
  protected void onToolbarSwatchReady(final int toolbarBackgroundColor, final int toolbarItemsColor) 
{
if (toolbarBackgroundColor != -1) {
toolbarColor = toolbarBackgroundColor;
   android.widget.LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
   if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
   }
   applyThemeColors(toolbarItemsColor);
}

  @Override
  public final void onItemClick(final int index) {
    // Negative indices, such as a row with no adapter position, are ignored.
    if (index < 0) return;
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.track("Audio", "Play", "Audio177566");
  }
	
  /**
   * Play hands the local playlist to the service and starts its current index. Pause and stop only
   * forward the matching action. Previous and next either go through the service or, when it plays
   * another list, just move the local cursor.
   */
  @Override
  public void onClick(final View v) {
    if (v == null) return;
    final int id = v.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        // The service receives this playlist even if it was playing another one, so pressing play
        // switches the service to this screen's list.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    intent.putExtra("com.mivorio.dev625086.app610955.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
    intent.putExtra("com.mivorio.dev625086.app610955.extra.PLAYER_TYPE", 0);
    startService(intent);
    getEventName();
    getActivityTitleForAnalytics();
	Analytics.track("Audio", "Play", "Audio177566");
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      // When the service is not on this playlist, the local cursor moves and the list is redrawn
      // without starting any playback.
      if (isPlayingThisPlaylist()) {
        final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
        playlist.previous();
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
        adapter.notifyDataSetChanged();
        }
      }
      else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
   }
  } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
        playlist.next(PlaylistTrigger.MANUAL);
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
        adapter.notifyDataSetChanged();
        }
      }
      else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
   }
    }
    
// toggle shuffle on and off:
else if (id == R.id.indicator_shuffle) {
// Shuffle is a two-state toggle that reads the stored mode, so it works before any service is
// bound.
if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
}
else {
setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
}
   }
// cycle between repeat single track, repeat all tracks and no repeat:
else if (id == R.id.indicator_repeat) {
RepeatMode repeat = getRepeatMode();
// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step shows its own toast.
switch (repeat) {
case OFF: setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
case ONE_TRACK: setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
case ALL_TRACKS: setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
default: break;
}
   }
   }

  @Override
protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Applies the mode to the local playlist and the service's playlist, repaints the icon, stores
   * the mode name in preferences and shows the toast when a message is given. The options-menu
   * path passes null and gets no toast.
   */
  private void setShuffleMode(final ShuffleMode shuffleMode, final String setMessage) {
  {
Playlist currentList = playlist;
if (currentList != null) { 
currentList.shuffleMode = shuffleMode;
if (shuffleMode == ShuffleMode.SHUFFLE) currentList.shuffle();
}
// The service's list is handled separately because it may be a different object from the local
// one.
currentList = audioService != null? audioService.getPlaylist() : null;
if (currentList != null) { 
currentList.shuffleMode = shuffleMode;
if (shuffleMode == ShuffleMode.SHUFFLE) {
// only shuffle the service's list if it does not hold the local playlist, which was already shuffled above
if (playlist == null || !currentList.isIdenticalTo(playlist)) {
// When both fields hold the same object it was already shuffled above, and shuffling it again
// would reorder it a second time.
currentList.shuffle();
}
}
}
}
updateShuffleIndicator(shuffleMode);
   final android.content.SharedPreferences prefs = getAudioPreferences();
 if (prefs != null) {
android.content.SharedPreferences.Editor editor = prefs.edit();
if (editor != null) {
editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
// commit writes synchronously, so getShuffleMode, which reads the preference, returns the new mode
// immediately afterwards.
editor.commit();
}
}

   // show user the modified state:
if (setMessage != null && setMessage.length() > 0) {
showToast(setMessage);
}
}

  private void updateShuffleIndicator(final ShuffleMode shuffleMode) 
{
final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
if (shuffleIndicator != null) {
final int indicatorColor;
// SHUFFLE keeps the current drawable and switches to the active tint. SEQUENTIAL and any other
// value reset the drawable and use the inactive tint.
switch (shuffleMode) {
case SEQUENTIAL:
shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
indicatorColor = inactiveColor;
break;
case SHUFFLE:
indicatorColor = activeColor;
break;
default:
shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
return;
}
shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
}
}
  
  private void updateRepeatIndicator(final RepeatMode repeatMode) 
{
final android.widget.ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
if (repeatIndicator != null) {
switch (repeatMode) {
case OFF:
repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
break;
case ONE_TRACK:
repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
break;
// The second SRC_IN filter replaces the colorPrimary filter set just before it, so the visible
// tint here is activeColor.
case ALL_TRACKS:
repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
int indicatorColor = ThemeUtils.getColor(this, R.attr.colorPrimary);
repeatIndicator.setColorFilter(indicatorColor);
repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
break;
default:
repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
break;
}
}
}

  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }
  
  /**
   * Repeat mode is pushed into the service and the local playlist separately, then stored under
   * PREF_REPEAT_MODE, where getRepeatMode reads it.
   */
  private void setRepeatMode(final RepeatMode repeatMode, final String setMessage) {
  if (audioService != null) {
audioService.setRepeatMode(repeatMode);
  }
  if (playlist != null) {
playlist.repeatMode = repeatMode;
}
updateRepeatIndicator(repeatMode);
final android.content.SharedPreferences prefs = getAudioPreferences();
if (prefs != null) {
final android.content.SharedPreferences.Editor editor = prefs.edit();
if (editor != null) {
editor.putString(PREF_REPEAT_MODE, repeatMode.name());
editor.commit();
}
}
if (setMessage != null && setMessage.length() > 0) {
showToast(setMessage);
}
}

 /**
  * True for any non-null URI that differs from lastBadHtml, so a null URI counts as not new.
  */
 private boolean isNewMetadataHtml(String uri) {
  if (uri != null && !uri.equals(lastBadHtml)) {
  return true;
  }
  return false;
  }

  /**
   * Requires a bound cache service and a non-empty path that exists on disk.
   */
  private boolean isCacheFilePresent(final String fileName) {
  return audioCacheService != null && fileName != null && fileName.length() > 0
      && new File(fileName).exists();
  }
  
@Override 
public boolean onCreateOptionsMenu( Menu menu) {
  final MenuInflater inflater = getMenuInflater();
  inflater.inflate(R.menu.audio_list_options_menu, menu);
// When sharing is visible the share item is forced into the toolbar with its own icon. Otherwise
// it is removed from the menu.
if (shareMenuVisible) {
MenuItem item = menu.findItem(R.id.share);
if (item != null) {
item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
if (item != null) {
item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
item.setIcon(R.drawable.ic_share_black_24dp);
}
}
}
else {
menu.removeItem(R.id.share);
}

// The refresh item is kept only when the playlist can expand, and its MenuItem is stored so
// showRefreshAction and hideRefreshAction can drive its action view.
if (needRefresh) {
// A spinner requested before this menu existed (refreshPending) is shown now that the item is
// available.
refreshMenuItem = menu.findItem(R.id.refresh);
// a refresh requested before the menu existed is shown now
if (refreshPending) {
showRefreshAction();
}
}
else {
refreshMenuItem = null;
menu.removeItem(R.id.refresh);
}
   return super.onCreateOptionsMenu(inflater, menu, true);
}

private void showToast(final String message) 
{
if (message != null && message.length() > 0) {
// One Toast is reused, so quick toggles replace the visible text instead of queuing one toast per
// tap.
if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
if (toast != null) {
toast.setText(message);
toast.show();
}
}
}
  
/**
 * Ticks the shuffle and repeat radio items to match the stored modes each time the menu opens. The
 * labeled blocks allow an early exit when a menu or submenu is absent.
 */
@Override
public boolean onPrepareOptionsMenu(final Menu menu) 
{
ShuffleMode shuffleMode;
MenuItem item;
SubMenu subMenu;
itemBlock: {
item = menu.findItem(R.id.shuffle_mode);
if (item == null) break itemBlock;
subMenu = item.getSubMenu();
if (subMenu == null) break itemBlock;
shuffleMode = getShuffleMode();
// Any mode other than SEQUENTIAL ticks "on".
final MenuItem modeItem = subMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
if (modeItem != null) { 
modeItem.setChecked(true);
}
}
itemBlock: {
item = menu.findItem(R.id.repeat_mode);
if (item == null) break itemBlock;
subMenu = item.getSubMenu();
if (subMenu == null) break itemBlock;
RepeatMode mode = getRepeatMode();
final int id;
// An unknown repeat mode ticks "off", the same as OFF.
switch (mode) {
case ONE_TRACK: id = R.id.repeat_mode_single; break;
case ALL_TRACKS: id = R.id.repeat_mode_all; break;
default: id = R.id.repeat_mode_off; break;
}
final MenuItem repeatItem = subMenu.findItem(id);
if (repeatItem != null) {
repeatItem.setChecked(true);
}
}
  return super.onPrepareOptionsMenu(menu);
}
  
  private boolean canWriteSettings() {
  // Below Android M (API 23) no write-settings grant exists, so this returns true.
  if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
    return Settings.System.canWrite(this); 
  } else {
    return true;
  }
}

private boolean isPhoneAvailable() {
  final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
  // A missing TelephonyManager counts as a phone. Only an explicit PHONE_TYPE_NONE, as on a device
  // without telephony, returns false.
  return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

 private static boolean isExternalStorageMounted() {
        final String status = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(status));
    }
  
@Override 
public boolean onOptionsItemSelected(final MenuItem item) {
    final int itemId = item.getItemId();
    boolean result = true;
// Shuffle items report false even after being handled, so the base class still sees the selection.
if (itemId == R.id.shuffle_mode_on) {
setShuffleMode(ShuffleMode.SHUFFLE, null);
result = false;
}
else if (itemId == R.id.shuffle_mode_off) {
setShuffleMode(ShuffleMode.SEQUENTIAL, null);
result = false;
}
   // Radio buttons for repeat mode off, repeat one song and repeat all songs:
else if (itemId == R.id.repeat_mode_off) {
// The repeat items work only with a loaded playlist. Without one they fall through to the base
// class.
if (playlist != null) {
setRepeatMode(RepeatMode.OFF, null);
}
else {
result = false;
}
}
else if (itemId == R.id.repeat_mode_single) {
if (playlist != null) {
setRepeatMode(RepeatMode.ONE_TRACK, null);
}
else {
result = false;
}
}
else if (itemId == R.id.repeat_mode_all) {
if (playlist != null) {
setRepeatMode(RepeatMode.ALL_TRACKS, null);
}
else {
result = false;
}
}
else if (itemId == R.id.share) {
String shareText = "";
// The share text prefers the service's current track. Its title is used unless it is empty or the
// placeholder no-track string, and the URI is appended when the item is shareable. For example,
// "Song" with URI "u" gives the listening-to text for "Song" followed by " u".
if (audioService != null && audioService.hasTrack()) {
String title = audioService.getCurrentTitle();
if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
shareText = getString(R.string.listening_to, title);
}
final AudioItem currentItem = audioService.getCurrentItem();
if (currentItem != null && currentItem.isShareable()) {
if (shareText.length() > 0) shareText += " ";
shareText +=  currentItem.uri;
}
}
else if (playlist != null && playlist.getCurrentIndex() != -1) {
// Without a service track, the local playlist's current item is described with buildListeningText.
shareText = buildListeningText(playlist.getCurrent());
}
if (shareText.length() == 0) {
// nothing to name: share the app title instead
shareText = getString(R.string.listening_to, AppTitles.getTitle(this, titleIndex));
}
Intent shareIntent = new Intent(Intent.ACTION_SEND);
shareIntent.setType("text/plain");
shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
startActivity(shareIntent);
}
  else if (itemId == R.id.goto_current_track) {
   Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
   }
  else if (itemId == R.id.refresh) {
// The scroll position is saved before expanding, so refreshAdapter can restore it once the
// expanded list arrives.
saveListState();
expandPlaylist();
getEventName();
getActivityTitleForAnalytics();
Analytics.track("Audio", "Refresh", "Audio177566");
}
  else if (itemId == R.id.stop) {
  if (audioService != null) {
   final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
   startService(intent);
   }
  }
  else {
  result = false;
  }
    // Anything not handled above, or handled with result false, goes to the base class.
    if (!result) {
    result = super.onOptionsItemSelected(item);
    }
    return(result);
  }
    
  /**
   * Seeds the manager with a new empty playlist that carries this screen's name, source, modes and
   * id, then sends EXPAND with the resource arrays to fill it. The manager saves the result and
   * broadcasts PLAYLIST_EXPANDED or an ERROR status.
   */
  private void expandPlaylist() {
 Intent expandIntent = new Intent("com.mivorio.dev625086.app610955.Audio177566.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177566_PlaylistManager.class);
Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
builder.name = "Audio177566/playlist_0";
             builder.source = PlaylistSource.AUTOMATIC;
             builder.shuffleMode = getShuffleMode();
             builder.repeatMode = getRepeatMode();
             builder.id = getClass().getName();
// The manager reads its input playlist from this static slot, so it must be set before the EXPAND
// intent is started.
Audio177566_PlaylistManager.setLoadedPlaylist(builder.build());
expandIntent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177566_track_files);
expandIntent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177566_track_titles);
expandIntent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177566_track_descriptions);
expandIntent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177566_track_types);
expandIntent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
// Asks the manager to write the file after expanding, which is why the PLAYLIST_EXPANDED handler
// does not call savePlaylist itself.
expandIntent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
startService(expandIntent);
// The spinner stays until the expanded or error broadcast calls hideRefreshAction.
showRefreshAction();
}
  
    /**
     * The menu item's group id is the action and its item id is the track index, matching how
     * onCreateContextMenu adds entries. A -1 item id goes straight to the base class.
     */
    @Override 
  public boolean onContextItemSelected(final MenuItem item) {
    int itemId = item.getItemId();
    boolean result = true;
    if (itemId != -1) {
    int action = item.getGroupId();
    Intent intent;
    switch (action) {
    case 1:
    if (ringtoneAllowed) {
    // The ringtone-type actions first need write-settings access. If it is missing,
    // requestWriteSettingsFor starts a chain that ends in requestStoragePermissionFor.
    if (canWriteSettings()) {
requestStoragePermissionFor(action, itemId);
}
else {
requestWriteSettingsFor(action, itemId);
}
}
break;
   case 2:
    if (notificationAllowed) {
    if (canWriteSettings()) {
requestStoragePermissionFor(action, itemId);
}
else {
requestWriteSettingsFor(action, itemId);
}
} 
 break;

case 3:
    if (alarmAllowed) {
    if (canWriteSettings()) {
requestStoragePermissionFor(action, itemId);
}
else {
requestWriteSettingsFor(action, itemId);
}
} 
 break;
    
// Sharing one row builds text from that item. If the built text is empty, the app title is used
// instead.
case 4:
if (shareAllowed) {
intent = null;
  String shareText = "";
String errorText = null;
if (playlist != null) {
final AudioItem audioItem = playlist.getItem(itemId);
if (audioItem != null) {
shareText = buildListeningText(audioItem);
if (shareText.length() == 0) {
shareText = getString(R.string.listening_to, AppTitles.getTitle(this, titleIndex));
}
intent = new Intent(Intent.ACTION_SEND);
intent.setType("text/plain");
intent.putExtra(Intent.EXTRA_TEXT, shareText);
}
else {
errorText = getString(R.string.error_could_not_get_selected_item);
}
}
else {
errorText = getString(R.string.error_no_playlist);
}
if (errorText != null) {
Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
}
if (intent != null) {
startActivity(intent);
}
}
  break;
    
case 6:
if (playlist != null) {
AudioItem audioItem = playlist.getItem(itemId);
if (audioItem != null) {
// Only the pending item is stored here. The fetch itself starts in onPrepareDialog when the
// progress dialog is shown.
pendingItem = audioItem;
showDialog(DIALOG_GETTING_TRACK_INFO);
}
}
break;
   
// Groups 14 and 15 both start the chosen track.
case 14:
case 15:
playTrack(itemId);
getEventName();
getActivityTitleForAnalytics();
Analytics.track("Audio", "Play", "Audio177566");
break;
// Download-then-play works only for remote, non-live items. A PLAY intent for the service is
// wrapped in a PendingIntent that the cache service fires once the file is ready.
case 11:
if (playlist != null) {
final AudioItem audioItem = playlist.getItem(itemId);
if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
// the player service is started through this pending intent once the download is done
final int requestId = IdGenerator.next();
// The playlist reference is captured so the intent names the list that was current when the menu
// was used.
final Playlist currentList = playlist;
final String title = audioItem.title;
intent = new Intent("com.mivorio.dev625086.app610955.audio.action.PLAY", null, this, AudioService.class);
intent.putExtra("com.mivorio.dev625086.app610955.extra.TRACK_INDEX", itemId);
intent.putExtra("com.mivorio.dev625086.app610955.extra.PLAYER_TYPE", 0);
if (currentList != null) {
intent.putExtra("com.mivorio.dev625086.app610955.extra.PLAYLIST_ID", currentList.id);
}
intent.putExtra("com.mivorio.dev625086.app610955.extra.PLAYLIST_MANAGER_PREFIX", Audio177566_PlaylistManager.getClassPrefix());
if (title != null && !title.isEmpty()) {
intent.putExtra("com.mivorio.dev625086.app610955.extra.TITLE", title);
}
// The play intent also carries a second PendingIntent that reloads this playlist file, using its
// own fresh request code.
final Intent loadIntent = Audio177566_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
intent.putExtra("com.mivorio.dev625086.app610955.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
// PendingIntents that differ only in extras would be treated as the same, so a fresh request code
// from IdGenerator keeps each download's play intent separate.
final PendingIntent playIntent = PendingIntent.getService(this, requestId, intent, 0);
if (playIntent != null) {
// dispatch the download request to the cache service:
if (audioCacheService != null) {
// A bound cache service is called directly. Otherwise the same request goes to it as a
// started-service intent with the AUTOPLAY extras.
audioCacheService.download(audioItem.uri, false, true, playIntent);
}
else {
Intent launch = new Intent("com.mivorio.dev625086.app610955.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
launch.putExtra("com.mivorio.dev625086.app610955.extra.FROM_URI", audioItem.uri);
launch.putExtra("com.mivorio.dev625086.app610955.extra.AUTOPLAY", true);
launch.putExtra("com.mivorio.dev625086.app610955.extra.AUTOPLAY_INTENT", playIntent);
startService(launch);
}
getEventName();
getActivityTitleForAnalytics();
Analytics.track("Audio", "Play", "Audio177566");
}
else {
Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
}
}
}
break;
      
case 12:
if (playlist != null) {
final AudioItem audioItem = playlist.getItem(itemId);
// A download without playback, limited to remote non-live items like group 11.
if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
if (audioCacheService == null) {
// cache service not bound: start it with an intent
Intent launch = new Intent("com.mivorio.dev625086.app610955.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
launch.putExtra("com.mivorio.dev625086.app610955.extra.FROM_URI", audioItem.uri);
launch.putExtra("com.mivorio.dev625086.app610955.extra.AUTOPLAY", false);
startService(launch);
}
else {
audioCacheService.downloadItem(audioItem.uri);
}
}
}
break;
// Cancelling is attempted only through a bound cache service. There is no intent fallback here.
case 13:
if (playlist != null && audioCacheService != null) {
final AudioItem audioItem = playlist.getItem(itemId);
if (audioItem != null) {
audioCacheService.cancelDownload(audioItem.uri);
}
}
break;

// Pause and stop apply only when the chosen row is the service's current track on this same
// playlist. Otherwise the menu choice is ignored.
case 16: // pause
if (audioService != null && playlist != null && 
(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
audioService.startIndex = 0;
audioService.setAutoStart(false);
intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
startService(intent);
}
break;

case 17: // stop
if (audioService != null && playlist != null && 
(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
audioService.startIndex = 0;
audioService.setAutoStart(false);
intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
startService(intent);
}
break;
    
// Resetting progress seeks the service to 0 when the row is playing now, and clears the cache's
// saved progress for the URI whenever the cache service is bound. The list is redrawn only if
// something changed.
case 18: // reset progress
boolean update = false;
if (audioService != null && playlist != null) {
if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
audioService.startIndex = 0;
audioService.setAutoStart(false);
audioService.seekTo(0);
if (audioCacheService != null) {
audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
}
update = true;
}
else if (audioCacheService != null) {
// A row that is not current only has its stored progress reset, which needs the cache service.
audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
update = true;
}
if (update) {
final RecyclerView.Adapter adapter = recyclerView.getAdapter();
if (adapter != null) {
adapter.notifyDataSetChanged();
}
}
}
break;

case 19: // delete cached file
if (playlist != null) {
final AudioItem audioItem = playlist.getItem(itemId);
if (audioItem != null) {
if (audioCacheService == null) {
// cache service not bound: start it with an intent
Intent launch = new Intent("com.mivorio.dev625086.app610955.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
launch.putExtra("com.mivorio.dev625086.app610955.extra.FROM_URI", audioItem.uri);
startService(launch);
}
else {
// Deletion goes to the bound cache service, or to a started DELETE intent when it is not bound.
audioCacheService.deleteCache(audioItem.uri);
}
}
}
break;
default: result = false; break;
}
}
    else {
    result = false;
    }
    if (!result) result = super.onContextItemSelected(item);
    return(result);
  }

  /**
   * Called by the adapter with a track index. Entries are added with group ids 6, 1, 2, 3 and 4,
   * which onContextItemSelected decodes. Nothing is added for an index outside the playlist.
   */
  @Override 
public final void onCreateContextMenu(final ContextMenu menu, final int itemId) {
  if (playlist != null && playlist.isValidIndex(itemId)) {
  final AudioItem audioItem = playlist.getItem(itemId);
  if (audioItem != null) {
  menu.setHeaderTitle(audioItem.title);
  // Track info is offered only when the item could be fetched.
  menu.add(6, itemId, Menu.NONE, R.string.audio_context_menu_track_info);
  }
  else {
  menu.setHeaderTitle(R.string.audio_context_menu_title);
  }
  // The ringtone entry also needs a phone, matching the check in setRingtoneForItem.
  if (ringtoneAllowed && isPhoneAvailable()) {
  menu.add(1, itemId, Menu.NONE, R.string.audio_context_menu_ringtone);
  }
if (notificationAllowed) {
menu.add(2, itemId, Menu.NONE, R.string.audio_context_menu_notification_sound);
}
if (alarmAllowed) {
menu.add(3, itemId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
}
if (shareAllowed) {
menu.add(4, itemId, Menu.NONE, R.string.audio_context_menu_share);
}
}
}
 
 /**
  * Hands the item, its folder and the ringtone type to SetRingtoneService after checking, in
  * order, that external storage is mounted, a playlist exists, the index is valid, the item is not
  * a live stream, and that a phone is present when the type is ringtone. Each failed check shows a
  * toast instead.
  */
 private void setRingtoneForItem(final int itemIndex, final int ringtoneType) {
    if (isExternalStorageMounted()) {
       if (playlist != null) {
        String errorMsg = null;
        AudioItem item = (playlist.isValidIndex(itemIndex))? playlist.getItem(itemIndex) : null;
        if (item != null) {
        if (item.type.isLiveStream()) {
        errorMsg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
        }
        else {
        // Notification and alarm sounds are still allowed without a phone. Only the ringtone type
        // is refused.
        if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
else {
Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
ringtoneIntent.putExtra("com.mivorio.dev625086.app610955.SetRingtoneService.AUDIO_ITEM", item);
ringtoneIntent.putExtra("com.mivorio.dev625086.app610955.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
ringtoneIntent.putExtra("com.mivorio.dev625086.app610955.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
startService(ringtoneIntent);
}
  }
}
        else {
        errorMsg = getString(R.string.error_could_not_get_selected_item);
}
if (errorMsg != null) {
		Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
}
}
else {
String errorMsg = getString(R.string.error_no_playlist);
Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
}

    }
    else {
    String errorMsg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
    Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
    }
  }
  
 private String getRingtoneTypeName(int ringtoneType) {
  final int typeResId;
  switch (ringtoneType) {
  case RingtoneManager.TYPE_RINGTONE: typeResId = R.string.ringtone; break;
  case RingtoneManager.TYPE_NOTIFICATION: typeResId = R.string.notification_sound; break;
  case RingtoneManager.TYPE_ALARM: typeResId = R.string.alarm_sound; break;
  // Only the three RingtoneManager types used above are accepted. Any other value throws.
  default: throw(new IllegalArgumentException("Invalid type: " + ringtoneType));
  }
  return(getString(typeResId));
  }

  private void setTrackTitle(String trackTitle) {
// statusText is the last title shown. It is saved to the Bundle and compared with the no-track
// string to decide whether to overwrite the title.
statusText = trackTitle;
  if (trackTitleView == null) {
  trackTitleView = (TextView) findViewById(R.id.track_title);
  }
  if (trackTitleView != null) {
  trackTitleView.setText(trackTitle);
  }
  }
  
  private void setTotalTimeText(String trackLength) {
  if (totalTimeView == null) {
  totalTimeView = (TextView) findViewById(R.id.time_total);
  }
  if (totalTimeView != null) {
  totalTimeView.setText(trackLength);
  }
  }
 
  private void setCurrentTimeText(String currentPosition) {
  if (currentTimeView == null) {
  currentTimeView = (TextView) findViewById(R.id.time_current);
  }
  if (currentTimeView != null) {
  currentTimeView.setText(currentPosition);
  }
  }

  /**
   * Stops blinking and leaves the time visible. It does nothing if the view has not been looked up
   * yet.
   */
  private void resetTimeBlink() {
  if (blinkTimer != null && currentTimeView != null) {
  blinkTimer.stop();
  currentTimeView.setVisibility(View.VISIBLE);
  }
  }

  /**
   * Attaches or rebinds the adapter to the current playlist, restores the scroll position, then,
   * if the service is bound, runs a queued auto-play or restore.
   */
  private void refreshAdapter() {
  if (recyclerView == null) {
  return;
  }
  if (recyclerView.getAdapter() == null) {
  recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177566));
  }
  else {
  final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
  if (adapter != null) {
  adapter.setPlaylist(playlist);
  }
  }
  restoreListState();
  if (playlist != null && audioService != null) {
  if (autoPlayTrack >= 0) {
  final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
  // This reads as stopped OR (paused AND on another list), since && binds tighter than ||. A
  // stopped service or one paused on a different list starts the track. A service playing, or
  // paused on this list, is left alone.
  if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
  playTrack(autoPlayTrack);
  }
  autoPlayTrack = -1;
  }
  else {
  // With nothing to restore the method returns here, before restorePending is cleared.
  if (!restorePending) {
  return;
  }
  final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
  if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
  playTrack(0);
  }
  }
  restorePending = false;
  }
  }
  
  /**
   * Selects the track locally, then, when both the row and the service exist, gives the service
   * this playlist and sends PLAY with the index. Without a service only the local cursor moves.
   */
  private void playTrack(final int index) {
  if (playlist != null) {
  playlist.setCurrentIndex(index);
  }
  final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
  // The item is taken from the adapter, so an index the adapter does not know leaves the service
  // untouched.
  final AudioItem audioItem = (adapter != null)? adapter.getItem(index) : null;
if (audioItem != null && audioService != null) {
  // copy it to the service: 
  audioService.setPlaylist(playlist);
  audioService.startIndex = 0;
audioService.setAutoStart(false);
  
    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
 intent.putExtra("com.mivorio.dev625086.app610955.extra.TRACK_INDEX", index);
startService(intent);
  
// clear it so that the track title is looked up again
trackTitleView = null;
  // If the service is not bound yet, binding with the play intent lets onServiceConnected refresh
  // the UI. Otherwise the refresh happens now.
  if (!serviceBound) {
  bindPending = true;
  bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
  }
  else {
  updateSeekBarAndState();
  }
  }
 }
  
   /**
    * Brings the seek bar, times, title and play/pause buttons in line with the service. Everything
    * is reset to "no track" when the service is missing or plays another playlist.
    */
   private void updateSeekBarAndState() {
 	seekBar = (SeekBar) findViewById(R.id.seekbar);
  if (seekBar != null) {
  // The list is also redrawn on reset so rows stop showing a playing state.
  if (audioService == null || !isPlayingThisPlaylist()) {
      seekBar.setEnabled(false);
	seekBar.setProgress(0);
	updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      resetTimeBlink();
      final RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
      adapter.notifyDataSetChanged();
      }
	  return;
	  }
    seekBar.setEnabled(true);
    boolean hasTrack = audioService.hasTrack();
    if (hasTrack) {
      // The bar's maximum is the track duration, so progress values and seek positions share the
      // service's time units.
      seekBar.setMax(audioService.getDuration());
      // The service title replaces the shown text only when nothing or the no-track placeholder is
      // shown, which keeps a title already pushed by a broadcast.
      if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
      setTrackTitle(audioService.getCurrentTitle());
      }
      String displayTime;
      int currentPosition = audioService.getPosition();
      if (currentPosition != -1) {
        seekBar.setProgress(currentPosition);
        displayTime = TimeFormat.format(currentPosition);
      } else {
        seekBar.setProgress(0);
        displayTime = "0:00";
      }
      setCurrentTimeText(displayTime);
      final int trackLength = audioService.getDuration();
      if (trackLength != -1) {
      setTotalTimeText(TimeFormat.format(trackLength));
        }
      else
        {
        setTotalTimeText("0:00");
        }

      // The update loop is started only while playing. progressUpdater stops rescheduling itself
      // on pause.
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    } else seekBar.setProgress(0);
      // A new listener is installed on each refresh. User drags seek the service only while it is
      // on this playlist, and the time text follows the thumb in either case.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser && audioService != null) {
          if (isPlayingThisPlaylist()) {
            audioService.seekTo(progress);
          }
	setCurrentTimeText(TimeFormat.format(progress));
          }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      // Play/pause visibility depends on both isPlaying and whether the service is on this list.
      updatePlayPauseButtons(audioService.isPlaying());
    }
  } 
  
  /**
   * True when the service's playlist isSameAs the local one, whatever the playback state.
   */
  private boolean isPlayingThisPlaylist() {
   return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
   }

   private void updatePlayPauseButtons(boolean isPlaying) {
   // Exactly one of play and pause is visible: pause while this playlist is playing, play
   // otherwise.
   boolean playing = (isPlaying && isPlayingThisPlaylist());
   if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
      playButton.setVisibility(View.GONE);
      }
      else {
      playButton.setVisibility(View.VISIBLE);
      }
    }

 if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
    if (playing) {
      pauseButton.setVisibility(View.VISIBLE);
      }
      else {
      pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Gives the service a freshly loaded playlist while keeping its position. When the service's
   * list does not match the local one but is the same playlist as the loaded one, the service's
   * current item is located in the loaded list and made current. At both call sites `playlist`
   * already equals loadedPlaylist.
   */
  private void syncServicePlaylist(final Playlist loadedPlaylist) {
  if (audioService != null && loadedPlaylist != null) {
	final Playlist servicePlaylist = audioService.getPlaylist();
	if (servicePlaylist != null) {
	Playlist.checkConsistency();
	if (!servicePlaylist.matches(playlist)) {
	// A service playing an unrelated playlist is left untouched, and its list is not replaced.
	if (!servicePlaylist.isSameAs(loadedPlaylist)) {
	return;
	}
// try to match which item the service is on in the loaded playlist
int currentItemIndex = servicePlaylist.getCurrentIndex();
// The service's stored index is trusted only if the item at that index is still the service's
// current item. Otherwise the item is searched for, first as an item and then by URI.
if (currentItemIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentItemIndex), audioService.getCurrentItem())) {
AudioItem currentItem = audioService.getCurrentItem();
if (currentItem != null) {
currentItemIndex = loadedPlaylist.indexOf(currentItem);
if (currentItemIndex == -1) {
// fall back to the uri
currentItemIndex = loadedPlaylist.indexOf(currentItem.uri);
}
}
else {
currentItemIndex = -1;
}
}
// An index not found stays -1 and fails isValidIndex, so the loaded list keeps its own current
// index.
if (loadedPlaylist.isValidIndex(currentItemIndex)) loadedPlaylist.setCurrentIndex(currentItemIndex);
}
// The loaded list takes over the service's playing, paused or stopped state so the rows render
// correctly.
loadedPlaylist.playbackState = audioService.getPlaybackState();
}
// Reached whenever the service's list was null, matched, or isSameAs the loaded list, and the
// service then switches to the loaded object.
audioService.setPlaylist(loadedPlaylist);
  audioService.startIndex = 0;
}
  }
  
 @Override 
  public void onStart() {
  super.onStart();
  // Which player the user prefers is read on every start, since the preference can change while
  // the screen is stopped.
  playerType = PodcastPreferences.getPlayerType(this);
  // bind to the audio service once
if (serviceBound == false && bindPending == false) {
// The START action binds without asking for playback, and BIND_AUTO_CREATE creates the service if
// it is not running.
bindPending = true;
final Intent intent = new Intent("com.mivorio.dev625086.app610955.audio.action.START", null, this, AudioService.class);
intent.putExtra("com.mivorio.dev625086.app610955.extra.PLAYER_TYPE", 0);
  bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
  }
Intent cacheIntent = new Intent("com.mivorio.dev625086.app610955.AudioCache.action.START", null, this, AudioCacheService.class);
// The cache service is started as well as bound, so it keeps running after onStop unbinds.
startService(cacheIntent);
// cacheBound records whether bindService succeeded, and onStop unbinds only in that case.
cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
  
   // Receivers are registered with the LocalBroadcastManager, so only broadcasts sent inside this
   // app arrive. Each is created only when its field is null, and onStop nulls them.
   if (audioServiceReceiver == null) {
    IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app610955.broadcast.STATE_CHANGED");
    filter.addAction("com.mivorio.dev625086.app610955.broadcast.NOW_PLAYING_TEXT_CHANGED");
    filter.addAction("com.mivorio.dev625086.app610955.broadcast.POSITION_CHANGED");
    filter.addAction("com.mivorio.dev625086.app610955.broadcast.TRACK_CHANGED");
    filter.addAction("com.mivorio.dev625086.app610955.broadcast.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    audioServiceReceiver = new AudioServiceReceiver();
     if (audioServiceReceiver != null) {
     broadcastManager.registerReceiver(audioServiceReceiver, filter);
     }
  }

  if (ringtoneReceiver == null) {
    IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app610955.SetRingtoneService.RINGTONE_SET");
    filter.addAction("com.mivorio.dev625086.app610955.SetRingtoneService.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    ringtoneReceiver = new SetRingtoneReceiver(); 
    if (ringtoneReceiver != null) {
     broadcastManager.registerReceiver(ringtoneReceiver, filter);
     }
   }
if (playlistReceiver == null) {
IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app610955.Audio177566.PlaylistManager.broadcast.PLAYLIST_LOADED");
filter.addAction("com.mivorio.dev625086.app610955.Audio177566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
filter.addAction("com.mivorio.dev625086.app610955.Audio177566.PlaylistManager.broadcast.PLAYLIST_SAVED");
filter.addAction("com.mivorio.dev625086.app610955.Audio177566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
filter.addAction("com.mivorio.dev625086.app610955.Audio177566.PlaylistManager.broadcast.ERROR");
filter.addCategory(Intent.CATEGORY_DEFAULT);
playlistReceiver = new PlaylistManagerReceiver(); 
if (playlistReceiver != null) {
broadcastManager.registerReceiver(playlistReceiver, filter);
}
}

      // Usually runs before the connection completes, which shows the no-track state until
      // onServiceConnected refreshes the UI.
      updateSeekBarAndState();
    }

 @Override
 protected void onRestart() {
 super.onRestart();
 // Only expandable playlists are resumed from the manager's last status. EXPANDED triggers another
 // expansion, and SAVED reloads the file with the one-day maximum age.
 if (playlistExpandable) {
 AdManager.resume();
 final PlaylistStatus status = Audio177566_PlaylistManager.getStatus(this);
 if (status == PlaylistStatus.EXPANDED) {
 expandPlaylist();
 return;
 }
 if (status == PlaylistStatus.SAVED) {
 loadPlaylistWithMaxAge(INITIAL_EXPAND_ALLOW_MILLISECS);
 }
 }
 }

 @Override
 protected void onRestoreInstanceState(final Bundle state) {
 super.onRestoreInstanceState(state);
 }

 @Override
 public void onResume() {
 super.onResume();
 }

 @Override
 public void onPause() {
 super.onPause();
 // Scroll position and playback index are saved on every pause, so refreshAdapter can restore the
 // position after a reload.
 saveListState();
 retainingInstance = false;
 }

 @Override
 public Object onRetainCustomNonConfigurationInstance() {
 // Marks that a configuration-change retain is in progress, and onPause clears the flag.
 retainingInstance = true;
 return super.onRetainCustomNonConfigurationInstance();
 }

 @Override
 public void onSaveInstanceState(final Bundle state) {
 super.onSaveInstanceState(state);
 // Saving the item whose info is being fetched lets onCreate treat it as still in progress after
 // recreation.
 if (pendingItem != null) {
 state.putParcelable(GETTING_TRACK_INFO, pendingItem);
 }
 state.putString(LAST_BAD_HTML, lastBadHtml);
 state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
 // The scroll offset is read from the live dialog at save time, because it is not tracked while
 // the user scrolls.
 if (showingTrackInfo && trackInfoView != null) {
 final View scrollView = trackInfoView.findViewById(R.id.scrollview);
 if (scrollView != null) {
 trackInfoScrollY = scrollView.getScrollY();
 state.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
 }
 }
 state.putString(TRACK_INFO_TITLE, trackInfoTitle);
 state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
 state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
 state.putString(TRACK_INFO_YEAR, trackInfoYear);
 state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
 state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
 state.putBoolean(START_REFRESH_WHEN_ACTION_READY, refreshPending);
 state.putBoolean(NEED_REFRESH_ACTION, needRefresh);
 state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
 state.putString(STATUS_TEXT, statusText);
 }

 @Override
 public void onDelayedAdLoad() {
 super.onDelayedAdLoad();
 AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
 }

 @Override
 public void onDestroy() {
 // A running info task is cancelled so its callback cannot post to this destroyed activity.
 if (pendingTask != null) {
 pendingTask.cancel(true);
 pendingTask = null;
 }
 pendingItem = null;
 audioService = null;
 super.onDestroy();
 }
    
 /**
  * Applies playback broadcasts from the audio service to the controls. Broadcasts are ignored
  * while the service plays a different playlist.
  */
 public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    final String action = intent.getAction();
    if (!isPlayingThisPlaylist()) return;
   
    if ("com.mivorio.dev625086.app610955.broadcast.STATE_CHANGED".equals(action)) {
    String stateName = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.STATE");
   intent.getIntExtra("com.mivorio.dev625086.app610955.extra.PLAYER_TYPE", 0);
// The STATE extra must name a PlaybackState constant, because valueOf throws for any other string.
PlaybackState state = PlaybackState.valueOf(stateName);
	switch (state) {
	// Paused shows play and starts the blinking time. Preparing resets the position and shows the
	// new title with pause visible. Playing refreshes everything. Stopped resets the controls.
	case Paused:
	updatePlayPauseButtons(false);
	if (blinkTimer != null) 
{
blinkTimer.start();
}
	break;
	case Preparing:
	if (audioService != null) setTrackTitle(audioService.getCurrentTitle());
	updatePlayPauseButtons(true);
	resetTimeBlink();
	if (seekBar != null) seekBar.setProgress(0);
	setCurrentTimeText("0:00");
	break;
	case Playing:
	updateSeekBarAndState();
	updatePlayPauseButtons(true);
	resetTimeBlink();
	break;
	case Stopped:
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) seekBar.setProgress(0);
      setCurrentTimeText("0:00");
      updatePlayPauseButtons(false);
      resetTimeBlink();
	// On stop a real title is cleared to empty, while the no-track placeholder stays.
	if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
      setTrackTitle("");
      }
    break;
    default:
    break;
    }
    // Every state change redraws the list so the row of the current track reflects the new state.
    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
     if (adapter != null) {
     adapter.notifyDataSetChanged();
     }
    }
    else if ("com.mivorio.dev625086.app610955.broadcast.POSITION_CHANGED".equals(action)) {
      // Position updates are applied only after updateSeekBarAndState has found the seek bar.
      if (seekBar != null) {
      int position = intent.getIntExtra("com.mivorio.dev625086.app610955.extra.SEEK_POSITION", 0);
      seekBar.setProgress(position);
      setCurrentTimeText(TimeFormat.format(position));
      }
    }
    else if ("com.mivorio.dev625086.app610955.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    String trackTitle = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.NOW_PLAYING_TEXT");
    // An empty or missing text becomes the no-track placeholder. Non-empty text is blanked when
    // the service is stopped and a real title is already shown.
    if (trackTitle != null && trackTitle.length() != 0) {
    if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && 
    statusText != null && !statusText.equals(getString(R.string.no_track))) {
    trackTitle = "";
    }
    }
    else {
    trackTitle = getString(R.string.no_track);
    }
   setTrackTitle(trackTitle);
	}
    else if ("com.mivorio.dev625086.app610955.broadcast.TRACK_CHANGED".equals(action)) {
    }
    else if ("com.mivorio.dev625086.app610955.broadcast.ERROR".equals(action)) {
   // Service errors appear in the title slot rather than as a dialog.
   String error = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.ERROR_MESSAGE");
   if (error != null) {
  setTrackTitle(error);
  }
 }
}
}

public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
}
}

/**
 * Handles the playlist manager's replies. Loaded and expanded playlists replace `playlist` and are
 * passed to the service. A missing saved list triggers an expansion. An expansion error stops the
 * spinner.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    final String action = intent.getAction();
    if ("com.mivorio.dev625086.app610955.Audio177566.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
// Computed before `playlist` is replaced: true when the service has no list or is on the old local
// list, which means it should follow the new one. It can be true only when audioService is
// non-null.
boolean servicePlaylistLoaded = true;
if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
servicePlaylistLoaded = false;
}
RepeatMode repeatMode = getRepeatMode();
ShuffleMode shuffleMode = getShuffleMode();
// The manager hands over the result through this static slot, which expandPlaylist and
// savePlaylist also write.
Playlist loadedPlaylist = Audio177566_PlaylistManager.getLoadedPlaylist();
if (loadedPlaylist != null) {
playlist = loadedPlaylist;
  playlist.repeatMode = repeatMode;
  playlist.shuffleMode = shuffleMode;
// The stored shuffle and repeat modes are applied before syncing, so the service receives a list
// that already has the user's modes.
syncServicePlaylist(playlist);
refreshAdapter();
updateModeIndicators();
// A freshly loaded list is saved back through the manager.
savePlaylist();
 if (servicePlaylistLoaded) {
 audioService.setPlaylist(playlist);
	   audioService.startIndex = 0;
}
 updateSeekBarAndState();
 if (audioService != null && isPlayingThisPlaylist()) {
if (audioService.getPlaybackState() == PlaybackState.Paused) {
if (blinkTimer != null) blinkTimer.start();
  }
 }
}
	}
    else if ("com.mivorio.dev625086.app610955.Audio177566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	// No saved list was usable, so it is rebuilt from the resource arrays.
	expandPlaylist();
	}
   else if ("com.mivorio.dev625086.app610955.Audio177566.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
   // The same takeover as PLAYLIST_LOADED without a save, since the EXPAND request already asked
   // the manager to save.
   boolean servicePlaylistLoaded = true;
   if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
   servicePlaylistLoaded = false;
   }
   RepeatMode repeatMode = getRepeatMode();
   ShuffleMode shuffleMode = getShuffleMode();
   Playlist loadedPlaylist = Audio177566_PlaylistManager.getLoadedPlaylist();
   if (loadedPlaylist != null) {
	playlist = loadedPlaylist;
     playlist.repeatMode = repeatMode;
     playlist.shuffleMode = shuffleMode;
   syncServicePlaylist(playlist);
refreshAdapter();
updateModeIndicators();
 if (servicePlaylistLoaded) {
 audioService.setPlaylist(playlist);
	   audioService.startIndex = 0;
}
 }
	  // The spinner is hidden even when no playlist came back.
	  hideRefreshAction();
	}
   else if ("com.mivorio.dev625086.app610955.Audio177566.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	}
	else if ("com.mivorio.dev625086.app610955.Audio177566.PlaylistManager.broadcast.ERROR".equals(action)) {
	final String error = intent.getStringExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.STATUS");
   if (error != null) {
   // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has an effect
   // here.
   PlaylistStatus status = PlaylistStatus.valueOf(error);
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
                
    public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    final String action = intent.getAction();
    if ("com.mivorio.dev625086.app610955.SetRingtoneService.RINGTONE_SET".equals(action)) {
    }
    else if ("com.mivorio.dev625086.app610955.SetRingtoneService.ERROR".equals(action)) {
  }
 }
}
    
	/**
	 * Runs in a fixed order: save the expandable playlist unless a save is running, cancel cache
	 * syncing, unbind both services, unregister the receivers, then drop cached views.
	 */
	@Override 
  public void onStop() {
    super.onStop();
    // isSaving prevents a second SAVE request while one is still in flight.
    if (playlistExpandable && !Audio177566_PlaylistManager.isSaving(this)) {
    savePlaylist();
    }
    if (cacheTask != null) {
    cacheTask.cancel(true);
    cacheTask = null;
    }
   // A binding still pending is undone too, so a connection requested in onStart or playTrack is
   // released even if it never connected.
   if (serviceBound || bindPending) {
     unbindService(audioConnection);
      serviceBound = false;
      bindPending = false;
    }
if (cacheBound) {
unbindService(cacheConnection);
cacheBound = false;
}
    
    if (audioServiceReceiver != null) {
    broadcastManager.unregisterReceiver(audioServiceReceiver);
	audioServiceReceiver = null;
	}
	if (ringtoneReceiver != null) {
	broadcastManager.unregisterReceiver(ringtoneReceiver);
	ringtoneReceiver = null;
	}
	if (playlistReceiver != null) {
	broadcastManager.unregisterReceiver(playlistReceiver);
	playlistReceiver = null;
	}

    // Cached views are dropped so the next start looks them up again.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

private void showRefreshAction() 
{
// Without a menu item the request is only remembered. onCreateOptionsMenu calls this method again
// once the item exists.
refreshPending = (refreshMenuItem == null);
if (!refreshPending) {
// Expanding the item's action view is how the refresh progress is shown.
android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
}
}

private void hideRefreshAction() 
{
if (refreshMenuItem != null) {
android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
}
refreshPending = false;
}

/**
 * The manager reads the playlist to save from its static slot, so the slot is filled before the
 * SAVE intent starts.
 */
private void savePlaylist() 
{
final Intent saveIntent = new Intent("com.mivorio.dev625086.app610955.Audio177566.PlaylistManager.action.SAVE", null, this, Audio177566_PlaylistManager.class);
saveIntent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
Audio177566_PlaylistManager.setLoadedPlaylist(playlist);
startService(saveIntent);
}

/**
 * A named preferences file holds the shuffle and repeat modes, unlike the per-activity file used
 * for the list position.
 */
private SharedPreferences getAudioPreferences() 
{
    return(getSharedPreferences("com.mivorio.dev625086.app610955.AudioActivity", Context.MODE_PRIVATE));
}

private ShuffleMode getShuffleMode()
{
// loadShuffleMode returns a value whenever preferences exist, defaulting to SEQUENTIAL, so the
// playlist and service fallbacks apply only if getAudioPreferences returns null.
ShuffleMode shuffleMode = loadShuffleMode();
if (shuffleMode == null) {
if (playlist != null) {
shuffleMode = playlist.shuffleMode;
}
else if (audioService != null) { 
shuffleMode = audioService.getShuffleMode();
}
else {
shuffleMode = ShuffleMode.SEQUENTIAL;
}
}
   return(shuffleMode);
}

/**
 * Same lookup order as getShuffleMode, with OFF as the stored default.
 */
private RepeatMode getRepeatMode()
{
RepeatMode repeatMode = loadRepeatMode();
if (repeatMode == null) {
if (playlist != null) {
repeatMode = playlist.repeatMode;
}
else if (audioService != null) { 
repeatMode = audioService.getRepeatMode();
}
else {
repeatMode = RepeatMode.OFF;
}
}
return(repeatMode);
}

private RepeatMode loadRepeatMode()
{
RepeatMode repeatMode = null;
SharedPreferences prefs = getAudioPreferences();
if (prefs != null) {
// A stored name that is no RepeatMode constant makes valueOf throw.
final String repeatModeString = prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
repeatMode = RepeatMode.valueOf(repeatModeString);
}
return(repeatMode);
}

private ShuffleMode loadShuffleMode() {
ShuffleMode shuffleMode = null;
SharedPreferences prefs = getAudioPreferences();
if (prefs != null) {
final String shuffleModeString = prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
shuffleMode = ShuffleMode.valueOf(shuffleModeString);
}
return(shuffleMode);
}

private void restoreListState() {
final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
if (prefs != null) {
// 0 when nothing was saved, which shows the top of the list.
int listIndex = prefs.getInt(listIndexKey, 0);
if (layoutManager != null) {
layoutManager.scrollToPosition(listIndex);
}
}
}

private void saveListState() {
if (layoutManager != null) {
// The first fully visible row is saved. NO_POSITION, as with an empty list, is stored as 0.
int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
firstVisible = (firstVisible != RecyclerView.NO_POSITION)? firstVisible : 0;
final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
if (prefs != null) {
final SharedPreferences.Editor editor = prefs.edit();
if (editor != null) {
editor.putInt(listIndexKey, firstVisible);
// Playback state and current index are stored only when a playlist exists.
if (playlist != null) {
editor.putString(playerStateKey, playlist.playbackState.name());
editor.putInt(currentTrackKey, playlist.getCurrentIndex());
}
editor.commit();
}
}
}
}

	/**
	 * Reconciles the cache service's records with the playlist on a background thread. It reads
	 * the activity's fields directly, so it relies on onStop cancelling it. It returns whether any
	 * record changed, so the list is redrawn only when needed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
	/**
	 * Assigned before execute() in the cache connection callback, because doInBackground reads
	 * everything through it.
	 */
	Audio177566 activity;

@Override
protected Boolean doInBackground(final Object... params) 
{
// Only the null check uses this snapshot. The loops read activity.playlist again on each access.
final Playlist playlist = activity.playlist;
boolean changed = false;
if (playlist != null && activity.audioCacheService != null) {
// Wi-Fi status gates the file-presence checks below, so off Wi-Fi a pinned entry loses its flag
// and a downloaded entry drops to NONE.
final boolean connectedByWifi = NetworkStatus.isWifi();
final boolean connected = NetworkStatus.isConnected();
if (activity.audioService != null) {
final boolean playlistsMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
// When the service plays another list, AudioItem.empty() stands in so no row counts as current.
final AudioItem currentItem = (playlistsMatch)? activity.audioService.getCurrentItem() : AudioItem.empty();
final int count = activity.playlist.size();
// Checking isCancelled on each iteration lets onStop end a long list early.
for (int i = 0; i < count && !isCancelled(); i++) {
final AudioItem item = activity.playlist.getItem(i);
if (item != null) {
final String cacheUri = item.uri;
final boolean isCurrentItem = (item.isSameAs(currentItem));
if (activity.audioCacheService.containsItem(cacheUri)) {
final CacheItem cacheItem = activity.audioCacheService.getItem(cacheUri);
if (cacheItem.pinned) {
// Pinned entries keep their flag only on Wi-Fi with the file present. Otherwise the flag is
// cleared.
boolean cacheFilePresent = (connectedByWifi && activity.isCacheFilePresent(cacheItem.path));
if (!cacheFilePresent) {
activity.audioCacheService.setItemFlag(cacheUri, false);
changed = true;
}
}
else if (cacheItem.state == CacheState.DOWNLOADED) {
// Downloaded entries get the flag set when the file is present on Wi-Fi, and are reset to NONE
// otherwise. Both outcomes count as a change.
boolean cacheFilePresent = (connectedByWifi && activity.isCacheFilePresent(cacheItem.path));
if (cacheFilePresent) {
activity.audioCacheService.setItemFlag(cacheUri, true);
}
else { 
activity.audioCacheService.setItemStatus(cacheUri, CacheState.NONE);
}
changed = true;
}
CacheState cacheState = cacheItem.state;
// Queued items start downloading only when a connection exists and the item is remote and not a
// live stream.
if (connected && cacheState == CacheState.QUEUED) {
if (item.isRemote() && !item.type.isLiveStream()) {
activity.audioCacheService.downloadItem(item.uri);
}
}
else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!playlistsMatch || !isCurrentItem)) {
// A PLAYING or STREAMING record for a track the service is not on is marked STOPPED.
activity.audioCacheService.setItemStatus(cacheUri, CacheState.STOPPED);
changed = true;
}
} 

// sync the service's current item state to the cache state:
if (playlistsMatch && isCurrentItem) {
// The service's current track takes STREAMING or PLAYING while playing, or PAUSED. A stopped
// service leaves the record as it is.
if (activity.audioService.isPlaying()) {
activity.audioCacheService.setItemStatus(cacheUri, (activity.audioService.isStreaming())? CacheState.STREAMING : CacheState.PLAYING);
changed = true;
}
else if (activity.audioService.isPaused()) {
activity.audioCacheService.setItemStatus(cacheUri, CacheState.PAUSED);
changed = true;
}
}
}
}
}
else {
// Without a service only the pinned and downloaded checks run, with no state changes from
// playback.
final int count = activity.playlist.size();
for (int i = 0; i < count && !isCancelled(); i++) {
   final AudioItem item = activity.playlist.getItem(i);
if (item != null) {
final String cacheUri = item.uri;
if (activity.audioCacheService.containsItem(cacheUri)) {
final CacheItem cacheItem = activity.audioCacheService.getItem(cacheUri);
if (cacheItem.pinned) {
if (!(connectedByWifi && activity.isCacheFilePresent(cacheItem.path))) {
activity.audioCacheService.setItemFlag(cacheUri, false);
changed = true;
}
}
else if (cacheItem.state == CacheState.DOWNLOADED) {
if (connectedByWifi && activity.isCacheFilePresent(cacheItem.path)) {
activity.audioCacheService.setItemFlag(cacheUri, true);
}
else {
activity.audioCacheService.setItemStatus(cacheUri, CacheState.NONE);
}
changed = true;
}
} 
}
}
}
}
return(changed);
}

@Override
protected void onPostExecute(final Boolean result) 
{
// The adapter is notified only when the task was not cancelled and something changed.
if (!isCancelled() && result && activity.recyclerView != null) {
final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
if (adapter != null) {
adapter.notifyDataSetChanged();
}
}
}

@Override
protected void onCancelled() {
}
}

    /**
     * Builds the listening-to text for an item. For example, title "Song", album "LP", artist
     * "Band" and year "1999" give "Song (LP, Band, 1999)", followed by " " and the URI if
     * shareable. Without a title the URI alone is used.
     */
    private String buildListeningText(final AudioItem audio) {
  String trackTitle = "";
  if (audio != null) {
  if (audio.title != null && audio.title.length() > 0) {
  String title = audio.title;
  boolean hasAlbum = (audio.album != null && audio.album.length() > 0);
  boolean hasArtist = (audio.artist != null && audio.artist.length() > 0);
  boolean hasYear = (audio.year != null && audio.year.length() > 0);

// The parenthesised part lists album, artist and year in that order, skipping empty ones. Only
// artist and year give "Song (Band, 1999)", and only a year gives "Song (1999)".
if (hasAlbum || hasArtist || hasYear) {
String details = title + " (";
if (hasAlbum) {
details += audio.album; if (hasArtist) details += ", " + audio.artist; if (hasYear) details += ", " + audio.year;
}
else {
if (hasArtist) {
details += audio.artist; if (hasYear) details += ", " + audio.year;
}
else {
details += audio.year;
}
}
title = details + ")";
}
if (audio.isShareable())
{
// The title is non-empty here, so the result is the title, a space and the URI.
trackTitle = (title.length() > 0 ? title + " " : title) + audio.uri;
}
else {
trackTitle = title;
}
}
else if (audio.uri != null && audio.uri.length() > 0) {
// Items without a title fall back to their URI. If both are empty the track text stays empty.
trackTitle = audio.uri;
}
}
 // The result is wrapped in the listening_to string even when the track text is empty.
 return getString(R.string.listening_to, trackTitle);
}
}

/*
 * Shows a playlist of audio tracks with player controls, and drives playback through a bound
 * AudioService while a bound AudioCacheService keeps per-track cache state. onStart binds both
 * services and registers local receivers for player, ringtone and playlist-manager broadcasts.
 * onStop saves an expandable playlist, cancels the cache sync and undoes those bindings and
 * registrations. Expandable playlists are loaded, expanded and saved by
 * Audio177572_PlaylistManager: requests go out as intents, and results come back through its
 * shared playlist slot plus a broadcast. Context menu groups set ringtones after permission
 * checks, share tracks, fetch track info into managed dialogs, or manage cached downloads.
 */
package com.mivorio.dev625086.app610955;

import android.Manifest;
import android.app.Activity;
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

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on its own player buttons and for row clicks and context menus from
 * AudioListAdapter, so both buttons and rows call back into this activity.
 */
public class Audio177572 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
  private CacheController cacheController;
  /**
   * Tint for the play, pause, prev and next buttons and the title and time texts.
   * applyToolbarTheme replaces it with the toolbar theme's primary text colour or with a swatch
   * title colour.
   */
  private int primaryColor = 0xdfffffff;
  /**
   * Tint for the shuffle and repeat indicators while their mode is inactive. applyToolbarTheme
   * derives it from primaryColor.
   */
  private int secondaryColor = 0xdfffffff;
  /**
   * True from the bindService call in onStart or playTrack until onStop. Together with
   * serviceBound it keeps onStart from binding twice, and it lets onStop unbind a binding that has
   * not connected yet.
   */
  private boolean serviceBinding = false;
  private boolean serviceBound = false;
  /**
   * Filled from the binder in onServiceConnected and cleared in onDestroy. It stays set after
   * onServiceDisconnected, so callers guard against null rather than relying on serviceBound.
   */
  private AudioService audioService;
  private AudioCacheService cacheService;
  /**
   * Set from the return value of bindService in onStart, so onStop only unbinds a connection the
   * system accepted.
   */
  private boolean cacheBound;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Phase of the paused-time blink: each tick shows the current time label when this is true,
   * hides it when false, then flips it.
   */
  private boolean timeBlinkVisible = false;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it run on
   * the UI thread.
   */
  private final Handler handler = new Handler();
  private ImageButton playButton;
  private ImageButton pauseButton;
  protected RecyclerView recyclerView;

  /**
   * The list shown in the UI. It can be replaced by the service's own instance when isSameAs
   * matches, or by the manager's shared playlist after a load or expand broadcast.
   */
  private Playlist playlist;

  protected LinearLayoutManager layoutManager;

  /**
   * Feature switches read when the row context menu is built and when its items are handled.
   * shareMenuEnabled governs the toolbar share action instead.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Display rotation read in onCreate; -1 until then.
   */
  private int rotation = -1;

  /**
   * Swatch colour from onToolbarSwatchReady, used as the background of the music controls bar.
   */
  private int toolbarColor;
  private int pendingRequestCode = -1;
  /**
   * Holds the playlist position of the track waiting for a sound change. pendingRequestCode holds
   * the matching REQUEST_SET_* code, and -1 in either field means nothing is pending.
   */
  private int pendingPosition = -1;

  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Started when the cache service connects and cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * The refresh action item, or null when the menu has no refresh action. showRefreshMenu and
   * hideRefreshMenu expand and collapse its action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when showRefreshMenu runs before the options menu exists, so onCreateOptionsMenu starts
   * the progress view once the item is there. It is saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh action; it follows playlistExpandable.
   */
  private boolean needRefreshAction;
  /**
   * True when the resource arrays describe a playlist the manager can expand; it switches on the
   * load, save and expand paths in onCreate, onRestart and onStop.
   */
  private boolean playlistExpandable;

  /**
   * One Toast reused by showToast, so each mode change sets new text on the same toast object.
   */
  private Toast toast = null;
  /**
   * Index into AppTitles, fetched once in onCreate and used for the fallback share text.
   */
  int titleIndex = -1;

  /**
   * When true, the next service connection or refreshList starts track 0 and then clears it;
   * onCreate resets it to false.
   */
  private boolean pendingPlaylistRefresh;
  /**
   * Track position from the launching intent's AutoPlayTrack extra; -1 means none.
   * onServiceConnected or refreshList uses it once and resets it to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Set when a non-configuration instance is handed over and cleared again in onPause.
   */
  private boolean retainingInstance;

  /**
   * Writes the track info dialog state, any fetch in progress, the status text and the
   * refresh-menu flags. The keys must match the ones onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);

    // A non-null item means a metadata fetch was running; onCreate treats its presence as pending
    // track info.
    if (trackInfoItem != null)
      bundle.putParcelable("GettingTrackInfo", trackInfoItem);

    bundle.putString("LastBad7Html", lastBadHtml);

    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the dialog only while it is shown; otherwise the key is not
    // written and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);

    bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);

    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

    bundle.putString("StatusText", statusText);

  }

  /**
   * Runs each time the menu is about to show and checks the submenu entries matching the current
   * shuffle and repeat modes. A missing item or submenu is skipped.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem subMenuItem;
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int menuId;
        // Every shuffle mode other than SEQUENTIAL maps to the "on" entry.
        switch (shuffleMode) {
          case SEQUENTIAL:
            menuId = R.id.shuffle_mode_off;
            break;
          default:
            menuId = R.id.shuffle_mode_on;
            break;
        }
        subMenuItem = subMenu.findItem(menuId);
        if (subMenuItem != null)
          subMenuItem.setChecked(true);
      }
    }

    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Starts at the "off" entry so that a repeat mode not listed in the switch still checks
        // something.
        int menuId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            menuId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            menuId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuId = R.id.repeat_mode_all;
            break;
        }
        subMenuItem = subMenu.findItem(menuId);
        if (subMenuItem != null)
          subMenuItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Receives the AudioService binder. On connect it refreshes the controls, aligns the service's
   * playlist with this one and runs any pending auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder rawBinder) {
      // The binder exposes the service through serviceReference; the result is checked for null
      // before it is used below.
      audioService = (AudioService) ((AudioBinder) rawBinder).serviceReference.get();
      serviceBound = true;

      // Runs before the playlists are reconciled, so the controls first reflect whatever playlist
      // the service already holds.
      refreshPlayerUi();

      if (audioService != null) {
        // On reconnecting to paused playback of this same playlist, the time blink starts again.
        if (isPlayingThisPlaylist()) {
          if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null)
              blinkTimer.start();
          }
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // There are three cases. A service with no tracks takes this playlist without
        // autostarting. A service holding the same list is kept, and the activity and adapter
        // switch to the service's instance, keeping its current index and state. Any other
        // playlist in the service is left untouched.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        } else if (playlist.isSameAs(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoStart(false);

          AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(servicePlaylist);
        }

        // A pending auto-play track wins over a pending refresh, and both are cleared here so they
        // fire only once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingPlaylistRefresh = false;
        } else if (pendingPlaylistRefresh) {
          playTrack(0);
          pendingPlaylistRefresh = false;
        }
      }

      // Updated after the playlist sync so the indicators follow the resolved modes.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    // Only the flag is cleared; audioService keeps its last reference until onDestroy.
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  /**
   * The cache file is selected before the merge call, and cacheController is dropped together with
   * the connection.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    // Once the cache service is bound, it selects the cache file and merges the old one, then
    // starts a CacheSyncTask to reconcile cache state for this playlist.
    public void onServiceConnected(ComponentName className, IBinder rawBinder) {
      cacheService = (AudioCacheService) ((AudioBinder) rawBinder).serviceReference.get();
      cacheBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio177572_cache.dat");
      // The task reads this activity's fields directly, so its activity field must be set before
      // execute.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio177572.this;
      cacheSyncTask.execute();
    }

    // cacheService keeps its reference here; only the flag and cacheController are dropped.
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheController = null;
    }
  };

  /**
   * True while the track info dialog is showing; its OK and cancel handlers clear it, and it is
   * saved across recreation.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose metadata is being fetched, or null when no fetch is running.
   */
  AudioItem trackInfoItem;
  /**
   * The running metadata fetch; onDestroy and the progress dialog's cancel handler cancel it.
   */
  TrackInfoTask metadataTask;
  /**
   * Scroll offset of the track info text, restored by a posted scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;
  private View trackInfoView;
  /**
   * URI that isNewHtml compares against. When a live stream's URI equals it, station info is shown
   * from the item without a new fetch. It is volatile, so writes made on another thread are seen
   * here.
   */
  volatile String lastBadHtml;

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Builds the controls and list and restores saved state. It then picks how to get the playlist:
   * load a saved expanded list, build one from resources, or wait for a load or expand already in
   * progress.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Needed before onStart registers the local receivers.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio177572_activity_title);

    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated layout keeps the id of its own root.
      viewStub.setInflatedId(View.NO_ID);
      View view = viewStub.inflate();
      if (view == null)
        viewStub.setVisibility(View.GONE);
    }

    // The play and pause buttons are cached; updatePlayPauseButtons looks them up again if they
    // are still null.
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
    if (imageButton != null)
      imageButton.setOnClickListener(this);
    imageButton = (ImageButton) findViewById(R.id.next);
    if (imageButton != null)
      imageButton.setOnClickListener(this);
    imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null)
      imageButton.setOnClickListener(this);
    imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (imageButton != null)
      imageButton.setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // The title index is looked up only once, since -1 marks it as not yet fetched.
    if (titleIndex == -1)
      titleIndex = AppTitles.getTitleIndex(this);

    // true while track info is shown or still being fetched
    boolean trackInfoPending = false;

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // Pending track info means the dialog was showing or a fetch was saved; either one forces a
      // fresh playlist load below.
      trackInfoPending = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null)
        trackInfoPending = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // The restored status text is written back into the title view straight away.
      if (statusText != null)
        setTrackTitle(statusText);

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the launching intent carries no AutoPlayTrack extra.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    pendingPlaylistRefresh = false;

    // When the manager is idle, this activity starts the work itself. Otherwise it only restores
    // the refresh flags on a fresh start and shows the spinner during an expand.
    if (Audio177572_PlaylistManager.isLoadingOrExpanding(this) == false) {
      // no saved playlist

      // see if playlist is expandable
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio177572_track_types, R.array.Audio177572_track_files);
      if (playlistExpandable) {
        // expand make a new one
        needRefreshAction = true;
        // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, passed to the manager as
        // MAX_AGE_MILLISECS.
        long maxAge = 24 * 60 * 60 * 1000;
        // While track info is showing or pending, a maximum age of 0 is sent instead of a day.
        if (showingTrackInfo || trackInfoPending)
          maxAge = 0;
        loadPlaylist(maxAge);
      } else {
        // can't expand, use the one provided in the arrays
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio177572/playlist_1";
        builder = builder.fromResources(this, R.array.Audio177572_track_files,
            R.array.Audio177572_track_titles, R.array.Audio177572_track_descriptions,
            R.array.Audio177572_track_types);
        // Built with the same name, source, modes and id that expandPlaylist uses, so both paths
        // describe the same playlist.
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    } else {
      // Only a fresh start recomputes these flags; after recreation the values saved in the bundle
      // are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio177572_track_types, R.array.Audio177572_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio177572_PlaylistManager.isExpanding(this))
        showRefreshMenu();
    }

    // Hardware volume keys act on the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(
        Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      rotation = display.getRotation();

    // -1 means no swatch yet, so applyToolbarTheme takes its colours from the toolbar theme.
    applyToolbarTheme(-1);
  }

  private static boolean enabled;
  private static MivorioActivity.ParentChecker parentChecker;

  static {
    enabled = true;
    // A single checker shared by all instances and used by isParentReachable.
    parentChecker = new MivorioActivity.ParentChecker();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Marks that a non-configuration instance is being handed over; onPause clears the flag again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Reloads the ad into the same container that onCreate used.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Stores the list position, playback state and current track before the activity can be stopped
   * or killed.
   */
  @Override
  public void onPause() {
    super.onPause();

    saveListState();

    retainingInstance = false;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Builds share text from an item. For example, title "Song", artist "A", album "B" and year "C"
   * give "Song (A, B, C)", followed by a space and the URI when the item is shareable. The result
   * is then wrapped in the listening_to string. An untitled item uses only its URI, and a null
   * item formats an empty string.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String nowPlayingText = "";
    if (audioItem != null) {
      String title = audioItem.title;
      boolean hasTitle = (title != null && title.length() > 0);
      if (hasTitle) {
        nowPlayingText = audioItem.title;
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        // The parenthesised part joins only the fields that are present, separated by ", ". Artist
        // "A" with year "C" alone gives "(A, C)".
        if (hasArtist || hasAlbum || hasYear) {
          nowPlayingText += " (";
          if (hasArtist) {
            nowPlayingText += artist;
            if (hasAlbum)
              nowPlayingText += ", " + album;
            if (hasYear)
              nowPlayingText += ", " + year;
          } else if (hasAlbum) {
            nowPlayingText += album;
            if (hasYear)
              nowPlayingText += ", " + year;
          } else if (hasYear)
            nowPlayingText += year;
          nowPlayingText += ")";
        }
        // A shareable link is appended only to titled items; the untitled branch below uses the
        // URI whether or not it is shareable.
        boolean hasLink = audioItem.isShareable();
        if (hasLink) {
          if (nowPlayingText.length() > 0)
            nowPlayingText += " ";
          nowPlayingText += audioItem.uri;
        }
      } else {
        String url = audioItem.uri;
        if (url != null && url.length() > 0)
          nowPlayingText = audioItem.uri;
      }
    }
    nowPlayingText = getString(R.string.listening_to, nowPlayingText);
    return nowPlayingText;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Before API 23 there is no runtime write-settings grant, so the result is true; from API 23
   * Settings.System.canWrite decides.
   */
  private boolean canWriteSettings() {
    boolean canWriteSettings = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio177572_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Parent class names come from a string array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Delegates to the shared parent checker with the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Inflates the options menu and decides which actions stay. The share action is pinned when
   * allowed, and the refresh action is kept only for expandable playlists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // make everybody use the material icons for share

    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else
      menu.removeItem(R.id.share);

    // If showRefreshMenu ran before the menu existed, startProgressWhenReady is set and the
    // spinner starts now that the item can be found.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        showRefreshMenu();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Only MEDIA_MOUNTED counts; any other state, including read-only media, gives false.
   */
  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    boolean mediaMounted = false;
    if (Environment.MEDIA_MOUNTED.equals(state))
      mediaMounted = true;
    return mediaMounted;
  }

  /**
   * Reports telephony as present when no TelephonyManager is available, and as absent only when
   * the phone type is PHONE_TYPE_NONE.
   */
  private boolean hasTelephony() {
    boolean hasTelephony = true;
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null)
      hasTelephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    return hasTelephony;
  }

  /**
   * Request code 50 is the one requestSettingsPermission uses for the system write-settings
   * screen. The result code is not consulted; canWriteSettings is checked again instead. If the
   * grant arrived and a request is pending, prepareSoundSet resumes it, otherwise the pending
   * request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingPosition != -1) {
          prepareSoundSet(pendingRequestCode, pendingPosition);
        }
      } else {
        pendingRequestCode = -1;
        pendingPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * For expandable playlists it resumes ads and follows the manager's status. EXPANDED triggers a
   * new expand, SAVED loads the file with a one-day maximum age, and any other status does
   * nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Audio177572_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAgeMilliSecs = 24 * 60 * 60 * 1000;
        loadPlaylist(maxAgeMilliSecs);
      }
    }
  }

  /**
   * Steps run in order: read the player type, bind the audio service unless it is already bound or
   * binding, start and bind the cache service, register each receiver that is not yet registered,
   * then refresh the controls.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (serviceBound == false && serviceBinding == false) {
      serviceBinding = true;
      Intent startIntent = new Intent("com.mivorio.dev625086.app610955.audio.action.START", null,
          this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev625086.app610955.extra.PLAYER_TYPE", 0);
      bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    Intent cacheIntent = new Intent("com.mivorio.dev625086.app610955.AudioCache.action.START", null, this, AudioCacheService.class);
    // Starting the cache service as well as binding it lets it keep running after onStop unbinds.
    startService(cacheIntent);
    cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);

    // The receivers go through LocalBroadcastManager, so they only see broadcasts sent inside this
    // app's process.
    if (serviceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev625086.app610955.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev625086.app610955.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev625086.app610955.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev625086.app610955.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev625086.app610955.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      serviceReceiver = new AudioServiceReceiver();
      if (serviceReceiver != null)
        broadcastManager.registerReceiver(serviceReceiver, intentFilter);
    }

    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev625086.app610955.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev625086.app610955.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
    }

    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev625086.app610955.Audio177572.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev625086.app610955.Audio177572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev625086.app610955.Audio177572.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev625086.app610955.Audio177572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev625086.app610955.Audio177572.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }

    // This can run before the service connects, so it may show the idle state until
    // onServiceConnected refreshes again.
    refreshPlayerUi();
  }

  /**
   * True only when the service and the playlist both exist and the service's playlist isSameAs
   * this one; most player updates are ignored otherwise.
   */
  private boolean isPlayingThisPlaylist() {
    boolean isPlayingThisPlaylist = (audioService != null && playlist != null &&
        playlist.isSameAs(audioService.getPlaylist()));
    return isPlayingThisPlaylist;
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, then releases
   * the cache task, both bindings and all three receivers.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio177572_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinds even when the binding has not connected yet, since serviceBinding alone is enough.
    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (serviceReceiver != null) {
      broadcastManager.unregisterReceiver(serviceReceiver);
      serviceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // The cached title and seek bar views are dropped so the next refresh looks them up again.
    titleView = null;

    seekBar = null;

    hideRefreshMenu();
  }

  /**
   * Asks the manager to load the JSON playlist file if it is no older than maxAgeMilliSecs. The
   * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMilliSecs) {
    Intent intent = new Intent("com.mivorio.dev625086.app610955.Audio177572.PlaylistManager.action.LOAD", null, this,
        Audio177572_PlaylistManager.class);
    String filename = "Audio177572_playlist.json";
    intent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev625086.app610955.Audio177572.PlaylistManager.action.SAVE", null, this,
        Audio177572_PlaylistManager.class);
    String filename = "Audio177572_playlist.json";
    intent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.FILENAME", filename);
    // The playlist goes into the manager's shared slot before startService, so the manager can
    // read it when it handles the SAVE action.
    Audio177572_PlaylistManager.setSharedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Shows pause while this playlist is playing and play otherwise. Playback of another playlist
   * counts as not playing.
   */
  private void updatePlayPauseButtons(boolean playing) {
    playing = (playing && isPlayingThisPlaylist());
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (playing)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (playing)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Dispatches the player buttons. Play, pause and stop become service intents. Prev and next go
   * to the service only when it is playing this playlist and otherwise move the local current
   * index. The indicators change the modes.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        // Play hands this playlist to the service and sends the play action with the current
        // index, or 0 when there is no playlist.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this,
              audioService.getClass());
          intent.putExtra("com.mivorio.dev625086.app610955.extra.TRACK_INDEX",
              (playlist != null ? playlist.getCurrentIndex() : 0));
          intent.putExtra("com.mivorio.dev625086.app610955.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.track("Audio", "Play", "Audio177572");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this,
              audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // When another playlist is playing, only the local cursor moves and the list is redrawn;
        // nothing is sent to the service.
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this,
              audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this,
              audioService.getClass()));
        } else if (playlist != null) {
          playlist.next(Playlist.PlaylistTrigger.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (id == R.id.indicator_shuffle) {
        // Any mode other than SEQUENTIAL counts as on, so a press turns it off.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast naming each
        // new mode.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Handles the mode, refresh, stop and share actions. Anything not marked handled goes on to the
   * superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      // The repeat entries count as handled only when a playlist exists; without one they fall
      // through to super.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      // The shuffle entries leave handled false, so super.onOptionsItemSelected also sees them.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      // The list position is saved before the expand, so restoreScrollPosition can return to it
      // when the expanded list arrives.
      case R.id.refresh:
        saveListState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.track("Audio", "Refresh", "Audio177572");
        handled = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      case R.id.share:
        String nowPlayingText = "";
        // The service's current title is preferred unless it is the no_track placeholder, and a
        // shareable URI is appended after a space.
        if ((audioService != null) && audioService.hasTrack()) {
          String title = audioService.getCurrentTitle();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null) {
            boolean hasLink = audioItem.isShareable();
            if (hasLink) {
              if (nowPlayingText.length() > 0)
                nowPlayingText += " ";
              nowPlayingText += audioItem.uri;
            }
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // Without a service track, the local current track supplies the text when its index is
          // not -1.
          nowPlayingText = buildNowPlayingText(playlist.getCurrent());
        }
        // When nothing above produced text, the app title is shared instead.
        if (nowPlayingText.length() == 0)
          nowPlayingText = getString(R.string.listening_to, AppTitles.getTitle(this, titleIndex));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(intent);
        handled = true;
        break;
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions from the adapter are ignored.
    if (position >= 0) {
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.track("Audio", "Play", "Audio177572");
    }
  }

  /**
   * The group id encodes the action and the item id encodes the row position;
   * onContextItemSelected reads both back. Only rows with a valid index get a menu, and the track
   * info entry needs an item at that position.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      } else
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      // The ringtone entry also needs telephony.
      if (ringtoneEnabled && hasTelephony())
        menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone); // android tablets may not have telephony
      if (notificationEnabled)
        menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      if (alarmEnabled)
        menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      if (shareEnabled)
        menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    }
  }

  /**
   * Sends EXPAND with the resource array ids and the target file. A playlist carrying only name,
   * source, modes and id goes into the shared slot for the manager to fill. The manager is also
   * told to save afterwards, and the result returns as PLAYLIST_EXPANDED.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev625086.app610955.Audio177572.PlaylistManager.action.EXPAND", null,
        this.getApplicationContext(), Audio177572_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio177572/playlist_1";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = this.getClass().getName();
    Audio177572_PlaylistManager.setSharedPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177572_track_files);
    intent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177572_track_titles);
    intent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177572_track_descriptions);
    intent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177572_track_types);
    String filename = "Audio177572_playlist.json";
    intent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.FILENAME", filename);
    boolean save = true;
    intent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.SAVE_AFTER_EXPANDING", save);
    startService(intent);

    // The spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
    showRefreshMenu();
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * With -1, the toolbar theme's primary text colour becomes primaryColor; if the theme attribute
   * is missing, primaryColor keeps its previous value. Any other value is used directly. The
   * result then tints the buttons and texts.
   */
  private void applyToolbarTheme(int toolbarColor) {
    int color = toolbarColor;
    if (color == -1) {
      // no swatch, apply primary theme
      int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
        color = primaryColor;
      }
    } else {
      primaryColor = color;
    }
    // The indicator colour starts equal to primaryColor and is replaced by the theme's secondary
    // colour when a toolbar theme resolves.
    secondaryColor = primaryColor;
    int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0)
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId), primaryColor);

    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
      textView.setTextColor(primaryColor);
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(primaryColor);
    ImageView imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null)
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null)
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null)
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null)
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null)
      textView.setTextColor(primaryColor);
  }

  /**
   * The swatch colour becomes the controls background when it is not -1, and the title colour is
   * passed on as the tint, where -1 again means use the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarSwatchColor, int titleColor) {
    if (toolbarSwatchColor != -1) {
      toolbarColor = toolbarSwatchColor;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null)
        controlsLayout.setBackgroundColor(toolbarColor);
    }
    applyToolbarTheme(titleColor);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

    }
  }

  /**
   * Updates the controls from player broadcasts. Every action is ignored unless the service is
   * playing this activity's playlist, so playback started elsewhere does not touch this screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev625086.app610955.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.STATE");
        intent.getIntExtra("com.mivorio.dev625086.app610955.extra.PLAYER_TYPE", 0);
        // valueOf needs an exact PlaybackState name, so a missing or unknown state extra throws
        // here.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
        switch (playbackState) {
          // Preparing shows the service's title and the pause button and resets the progress to
          // 0:00.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getCurrentTitle());
            updatePlayPauseButtons(true);
            resetTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Playing:
            refreshPlayerUi();
            updatePlayPauseButtons(true);
            resetTimeBlink();
            break;
          // Paused shows the play button and starts the time blink.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          // Stopped clears the title unless it is already the no_track placeholder.
          case Stopped:
            if (seekBar == null)
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            resetTimeBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        // The list is redrawn after every state change so row indicators follow the player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else if ("com.mivorio.dev625086.app610955.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates are applied only while the seek bar is cached; refreshPlayerUi caches
        // it and onStop drops it.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev625086.app610955.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormat.format(position));
        }
      } else if ("com.mivorio.dev625086.app610955.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Empty text becomes the no_track placeholder. While the service is stopped, any other
        // status text is replaced with an empty title.
        String nowPlaying = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.NOW_PLAYING_TEXT");
        if (nowPlaying == null || nowPlaying.length() == 0)
          nowPlaying = getString(R.string.no_track);
        else if (audioService != null &&
            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        }
        setTrackTitle(nowPlaying);
      } else if ("com.mivorio.dev625086.app610955.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev625086.app610955.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev625086.app610955.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
   * one, a failed load triggers an expand, and expand results or errors hide the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev625086.app610955.Audio177572.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the swap. It is true when there is no service or the service holds no
        // playlist, otherwise it tells whether the service held the old list. Only then does the
        // service get the new one.
        boolean matchesPlaylist = (audioService == null || audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSameAs(playlist));
        // The modes are read before the swap and written onto the loaded playlist, so the user's
        // current modes replace the ones it arrived with.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio177572_PlaylistManager.getSharedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          matchPlaylists();

          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          savePlaylist();

          // A service that was already playing some other playlist keeps it.
          if (matchesPlaylist && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          refreshPlayerUi();

          if (audioService != null) {
            if (isPlayingThisPlaylist()) {
              if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                  blinkTimer.start();
              }
            }
          }
        }
      } else if ("com.mivorio.dev625086.app610955.Audio177572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When no saved list can be loaded, the playlist is rebuilt from the resource arrays.
        expandPlaylist();
      } else if ("com.mivorio.dev625086.app610955.Audio177572.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean matchesPlaylist = (audioService == null || audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio177572_PlaylistManager.getSharedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          matchPlaylists();

          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (matchesPlaylist && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The spinner is hidden after an expand even when the shared slot was empty.
        hideRefreshMenu();
      } else if ("com.mivorio.dev625086.app610955.Audio177572.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev625086.app610955.Audio177572.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.STATUS");
        if (status != null) {
          // The status must be an exact PlaylistStatus name; only ERROR_EXPANDING acts, by hiding
          // the spinner.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideRefreshMenu();
              break;
          }
        }
      }
    }
  }

  /**
   * Carries the service's play position over to a replacement playlist. If the service's list is
   * the same list but not a match for this object, the current index is recomputed. It keeps the
   * service's index when that still points at the playing item, and otherwise searches the new
   * list by item, then by URI. For example, X playing at index 2 and found at 5 in the new list
   * gives index 5.
   */
  private void matchPlaylists() {
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkConsistency();
        // update the servicePlaylist to match the updated playlist
        if (!servicePlaylist.matches(playlist)) {
          // the service playlist doesn't match the reference object, so it's a different playlist.
          // see if it matches the playlist itself, and if so update it
          if (!servicePlaylist.isSameAs(playlist))
            return;
          // An index of -1, or one whose item is no longer the one playing, leads to the search
          // below.
          int currentIndex = servicePlaylist.getCurrentIndex();
          if (currentIndex == -1 ||
              !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                  audioService.getCurrentItem())) {
            // unknown current track. find the playing item
            AudioItem currentItem = audioService.getCurrentItem();
            currentIndex = -1;
            if (currentItem != null) {
              // search by item
              currentIndex = playlist.indexOf(currentItem);
              if (currentIndex == -1) {
                // search by URL
                currentIndex = playlist.indexOf(currentItem.uri);
              }
            }
          }
          // A failed search (-1) or an out-of-range index leaves the playlist's current index
          // unchanged.
          if (playlist.isValidIndex(currentIndex))
            playlist.setCurrentIndex(currentIndex);
        }
        // The playback state is copied even when the two lists already match.
        playlist.playbackState = audioService.getPlaybackState();
      }
      // Reached only when the lists match, are the same list, or the service has no playlist; a
      // different list returned earlier.
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Reads the row position from the item id and the action from the group id. Groups that are not
   * listed, and an id of -1, go to super. Every listed group returns true even when its checks
   * stopped the action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int position = menuItem.getItemId();
    if (position == -1)
      return super.onContextItemSelected(menuItem);

    switch (menuItem.getGroupId()) {
      // Groups 1 to 3 set a ringtone, notification or alarm sound. With write-settings allowed the
      // request goes straight to prepareSoundSet; otherwise the system settings screen is offered
      // and onActivityResult resumes the request.
      case 1:
        if (ringtoneEnabled) {
          if (canWriteSettings() == true) {
            prepareSoundSet(REQUEST_SET_RINGTONE, position);
          } else {
            requestSettingsPermission(REQUEST_SET_RINGTONE, position);
          }
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings() == true) {
            prepareSoundSet(REQUEST_SET_NOTIFICATION, position);
          } else {
            requestSettingsPermission(REQUEST_SET_NOTIFICATION, position);
          }
        }
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings() == true) {
            prepareSoundSet(REQUEST_SET_ALARM, position);
          } else {
            requestSettingsPermission(REQUEST_SET_ALARM, position);
          }
        }
        break;
      // Shares one row's text built by buildNowPlayingText; a missing playlist or item shows an
      // error toast instead.
      case 4:
        if (shareEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String nowPlayingText = buildNowPlayingText(audioItem);
              if (nowPlayingText.length() == 0)
                nowPlayingText = getString(R.string.listening_to, AppTitles.getTitle(this, titleIndex));
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            } else {
              String error = getString(R.string.error_could_not_get_selected_item);
              Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
          } else {
            String error = getString(R.string.error_no_playlist);
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
          }
          if (intent != null)
            startActivity(intent);
        }
        break;
      // Stores the item and shows the progress dialog; onPrepareDialog starts the actual fetch.
      case 6:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            trackInfoItem = audioItem;
            showDialog(DIALOG_GETTING_REMOTE_TRACK_INFO);
          }
        }
        break;
      // Download then play, for remote non-live items. A PendingIntent for the PLAY action carries
      // the track index, playlist id, manager prefix, title and a pending load intent, and the
      // cache service fires it after the download. A bound cache service is called directly;
      // otherwise a DOWNLOAD intent carries the same data.
      case 11:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
            // A fresh request code per call means an earlier pending intent is not reused with its
            // old extras.
            int requestCode = IdGenerator.next();
            Playlist activePlaylist = playlist;
            String title = audioItem.title;

            Intent autoPlayIntent = new Intent("com.mivorio.dev625086.app610955.audio.action.PLAY", null,
                this, AudioService.class);
            autoPlayIntent.putExtra("com.mivorio.dev625086.app610955.extra.TRACK_INDEX", position);
            autoPlayIntent.putExtra("com.mivorio.dev625086.app610955.extra.PLAYER_TYPE", 0);
            if (activePlaylist != null)
              autoPlayIntent.putExtra("com.mivorio.dev625086.app610955.extra.PLAYLIST_ID", activePlaylist.id);
            autoPlayIntent.putExtra("com.mivorio.dev625086.app610955.extra.PLAYLIST_MANAGER_PREFIX",
                Audio177572_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty())
              autoPlayIntent.putExtra("com.mivorio.dev625086.app610955.extra.TITLE", title);

            // The load intent lets whoever receives the play intent reload this playlist file
            // before playing.
            Intent loadIntent = Audio177572_PlaylistManager.createLoadIntent(this, "Audio177572_playlist.json");
            PendingIntent loadPendingIntent = PendingIntent.getService(
                this, IdGenerator.next(), loadIntent, 0);
            autoPlayIntent.putExtra("com.mivorio.dev625086.app610955.extra.PLAYLIST_LOAD_INTENT",
                loadPendingIntent);

            PendingIntent startAudioPendingIntent = PendingIntent.getService(
                this, requestCode, autoPlayIntent, 0);
            if (startAudioPendingIntent != null) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, true, startAudioPendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.mivorio.dev625086.app610955.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev625086.app610955.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.mivorio.dev625086.app610955.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev625086.app610955.extra.AUTOPLAY_INTENT", startAudioPendingIntent);

                startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
              Analytics.track("Audio", "Play", "Audio177572");
            } else {
              String error = getString(R.string.error_unable_to_start_audio_service);
              Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Download only, with autoplay off; remote non-live items only.
      case 12:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.downloadItem(audioItem.uri);
            } else {
              Intent intent = new Intent("com.mivorio.dev625086.app610955.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev625086.app610955.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev625086.app610955.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      // Cancelling needs the bound cache service; without it nothing is sent.
      case 13:
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      // Both groups play the row like a normal click.
      case 14:
      case 15:
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.track("Audio", "Play", "Audio177572");
        break;
      // Pause acts only when the row is the current track of the playlist the service is playing,
      // and autostart is switched off first.
      case 16:
        if (audioService != null) {
          if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            if (playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              Intent intent = new Intent(audioService.getPauseAction(), null, this,
                  audioService.getClass());
              startService(intent);
            }
          }
        }
        break;
      // Stop has the same conditions as pause.
      case 17:
        if (audioService != null) {
          if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            if (playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              Intent intent = new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass());
              startService(intent);
            }
          }
        }
        break;
      // Restart from the beginning. If the row is the service's current track it seeks to 0 and
      // clears stored progress; any other row only has its stored progress reset in the cache
      // service.
      case 18:
        if (audioService != null && playlist != null) {
          boolean refreshNeeded = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              String url = playlist.getItemUri(position);
              cacheService.setItemProgress(url, 0);
            }
            refreshNeeded = true;
          } else if (cacheService != null) {
            String url = playlist.getItemUri(position);
            cacheService.setItemProgress(url, 0);
            refreshNeeded = true;
          }
          if (refreshNeeded) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Deletes the cached copy through the bound service, or through a DELETE intent when it is
      // not bound.
      case 19:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteCache(audioItem.uri);
            } else {
              Intent intent = new Intent("com.mivorio.dev625086.app610955.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev625086.app610955.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
    }

    return true;
  }

  /**
   * Builds the two managed dialogs. The system calls this once per id until removeDialog, and
   * onPrepareDialog fills in content on every show.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's views.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int which) {
                // Closing the dialog by either path clears the flag, so it is not shown again
                // after recreation.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case DIALOG_GETTING_REMOTE_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling stops the running fetch and removes the dialog so the next show builds a
        // fresh one; it does nothing when no task is running.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GETTING_REMOTE_TRACK_INFO);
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
   * For the info dialog it fills each section and hides its heading, line and text when the value
   * is empty. For the progress dialog it chooses and starts the metadata fetch.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO) {
      if ((showingTrackInfo) && (trackInfoView != null)) {
        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
        // An empty or null title shows the track_has_no_title string instead.
        if (tv != null)
          tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
              getString(R.string.track_has_no_title));
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View underline = trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Artist, album, year, station and description sections follow the same pattern: shown
        // with text when non-empty, otherwise all three views are GONE.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (underline != null)
            underline.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(trackInfoArtist);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (underline != null)
            underline.setVisibility(View.GONE);
          if (tv != null)
            tv.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        underline = trackInfoView.findViewById(R.id.album_line);
        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (underline != null)
            underline.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(trackInfoAlbum);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (underline != null)
            underline.setVisibility(View.GONE);
          if (tv != null)
            tv.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        underline = trackInfoView.findViewById(R.id.year_line);
        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (underline != null)
            underline.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(trackInfoYear);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (underline != null)
            underline.setVisibility(View.GONE);
          if (tv != null)
            tv.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        underline = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (underline != null)
            underline.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(trackInfoShoutcast);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (underline != null)
            underline.setVisibility(View.GONE);
          if (tv != null)
            tv.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        underline = trackInfoView.findViewById(R.id.description_line);
        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (underline != null)
            underline.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(trackInfoDescription);
            tv.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted, so the saved scroll offset applies after the view has been laid out with
              // the new text.
              scrollView.post(new Runnable() {
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (underline != null)
            underline.setVisibility(View.GONE);
          if (tv != null)
            tv.setVisibility(View.GONE);
        }
      }
    } else if (id == DIALOG_GETTING_REMOTE_TRACK_INFO) {
      // Live streams with a new URI go to StationInfoTask, and a URI equal to lastBadHtml shows
      // the item's own info. Assets are read through AssetInfoTask from an asset file descriptor;
      // other tracks go to RemoteInfoTask.
      if (trackInfoItem != null) {
        if (trackInfoItem.type.isLiveStream()) {
          if (isNewHtml(trackInfoItem.uri)) {
            AudioItem item = trackInfoItem;
            Audio177572StationInfoCallback handler = new Audio177572StationInfoCallback(this, item);
            metadataTask = new StationInfoTask(handler);
            metadataTask.execute(new String[] { item.uri });
          } else {
            AudioItem item = trackInfoItem;
            handler.post(new Audio177572ShowItemInfo(this, item));
          }
        } else {
          final AudioItem item = trackInfoItem;
          Audio177572TrackInfoCallback task = new Audio177572TrackInfoCallback(this, item);
          if (item.isAsset()) {
            metadataTask = new AssetInfoTask(task);
            try {
              String url = item.uri;
              // Assets live under the playlist folder when one is set. For example, folder
              // "tracks" and url "a.mp3" open "tracks/a.mp3". A list that is still loading gives
              // no folder.
              String dir = playlist == null ? null : playlist.folder;
              if (dir != null && !"".equals(dir)) url = (dir + "/" + url);
              ((AssetInfoTask) metadataTask).execute(getAssets().openFd(url));
            } catch (IOException e) {
              // When the asset cannot be opened, the fetch state is cleared and an error runnable
              // is posted instead of leaving the progress dialog waiting.
              e.printStackTrace();
              metadataTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Audio177572ShowInfoError(this));
              }
            }
          } else {
            metadataTask = new RemoteInfoTask(task);
            metadataTask.execute(new String[] { item.uri });
          }
        }
      } else {
        // With no item to fetch, a toast explains it on the UI thread.
        if (handler != null) {
          handler.post(new Runnable() {
            public void run() {
              String text = getString(R.string.getting_track_info_no_item);
              Toast.makeText(Audio177572.this, text, Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    }
  }

  /**
   * True only for a non-null URI that differs from lastBadHtml; null, or the same URI again, gives
   * false.
   */
  private boolean isNewHtml(String html) {
    return (html != null && !html.equals(lastBadHtml));
  }

  /**
   * Clears the fetch state, so onSaveInstanceState no longer records a fetch in progress.
   */
  void resetTrackInfoState() {
    metadataTask = null;
    trackInfoItem = null;
  }

  void updateTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  /**
   * Removing rather than dismissing makes onCreateDialog build a new progress dialog next time.
   */
  void hideTrackInfoProgress() {
    removeDialog(DIALOG_GETTING_REMOTE_TRACK_INFO);
  }

  /**
   * Shows station info for a live stream. It clears the fetch state at once, then on the UI thread
   * closes the progress dialog, fills the track info fields and shows the info dialog. The title
   * is the item title followed by a blank line and the current song.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    metadataTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          removeDialog(DIALOG_GETTING_REMOTE_TRACK_INFO);
          String lineSeparator = System.getProperty("line.separator");
          // Only the exact instance returned by ShoutcastInfo.empty() counts as no info here,
          // since the check compares references.
          if (info != null && info != ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            String currentSong = info.getCurrentSong();
            // The current song goes below the title after a blank line.
            if (currentSong.length() > 0)
              trackInfoTitle += lineSeparator + lineSeparator + currentSong;
            // Any non-zero online value counts as online.
            boolean online = (info.online != 0);
            String status = (online ? getString(R.string.metadata_status_online) :
                getString(R.string.metadata_status_offline));
            String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, (info.bitrate));
            // The station text puts status, listeners, peak, maximum and bitrate on separate
            // lines.
            trackInfoShoutcast =
                status + lineSeparator +
                    listeners + lineSeparator +
                    peakListeners + lineSeparator +
                    maxListeners + lineSeparator +
                    bitrate;
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Cancels a running metadata fetch and drops the service reference before the superclass tears
   * down.
   */
  @Override
  public void onDestroy() {
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Stops the blink and leaves the time label visible; it does nothing unless both the timer and
   * the label exist.
   */
  private void resetTimeBlink() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * SHUFFLE tints the existing icon with the active primaryColor. Any other mode sets the shuffle
   * icon with the inactive secondaryColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      int color = secondaryColor;
      switch (shuffleMode) {
        case SEQUENTIAL:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          color = primaryColor;
          imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
   * primaryColor. OFF and unknown modes use the repeat icon in secondaryColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      int color = secondaryColor;
      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          color = primaryColor;
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          color = primaryColor;
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  // differs from update in that this changes the values and updates the display
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    // The local list is shuffled when SHUFFLE is chosen. The service's list takes the new mode
    // too, and is shuffled only when isIdenticalTo does not report it as the local list already
    // shuffled above.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
          (playlist != null ?
              !servicePlaylist.isIdenticalTo(playlist) :
              true)) {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(shuffleMode);
    // The mode name is committed synchronously under PLAYLIST_MODE, so getShuffleMode reads it
    // back at once.
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE, shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  // differs from update in that this changes the values and updates the display
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    // The service, the local playlist, the indicator and the stored preference all receive the new
    // repeat mode.
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Empty or null messages show nothing.
   */
  private void showToast(String message){
    if (message != null && message.length() > 0) {
      if (toast == null)toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * The stored preference wins. Because loadShuffleMode defaults to SEQUENTIAL whenever the
   * preferences exist, the playlist and service fallbacks apply only if getPrefs returns null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null)
        shuffleMode = playlist.shuffleMode;
      else if (audioService != null)
        shuffleMode = audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Same order as getShuffleMode: stored preference, then playlist, then service, then OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = loadRepeatMode();
    if (repeatMode == null) {
      if (playlist != null)
        repeatMode = playlist.repeatMode;
      else if (audioService != null)
        repeatMode = audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Keys in the shared preference file returned by getPrefs.
   */
  private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
  private final static String REPEAT_MODE = "REPEAT_MODE";

  /**
   * A named preference file, separate from the activity-private file that saveListState and
   * restoreScrollPosition use.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev625086.app610955.AudioActivity", Context.MODE_PRIVATE);
  }
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      String repeatModeValue = preferences.
          getString(REPEAT_MODE,
              Playlist.RepeatMode.OFF.name());
      // valueOf throws if the stored name is not a RepeatMode constant.
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeValue);
    }
    return repeatMode;
  }

  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      String shuffleModeValue = preferences.
          getString(PLAYLIST_MODE,
              Playlist.ShuffleMode.SEQUENTIAL.name());
      // valueOf throws if the stored name is not a ShuffleMode constant.
      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeValue);
    }
    return shuffleMode;
  }

  /**
   * Writes the first fully visible row plus the playlist's playback state and current index to the
   * activity's private preferences.
   */
  private void saveListState() {
    if (layoutManager != null) {
      // With no row fully visible, for example in an empty list, 0 is stored.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION)
        position = 0;
      SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Scrolls to the stored row, or to 0 when nothing was stored.
   */
  private void restoreScrollPosition() {
    SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
    if (preferences != null) {
      int position = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
  }

  /**
   * Creates the adapter on first use or swaps in the new playlist, then restores the scroll
   * position. With a service it runs any pending auto-play, but only when the service is stopped,
   * or paused on another playlist. For example, track 3 requested while the service is paused on
   * this same list is not started, and the request is still cleared.
   */
  private void refreshList() {
    if (recyclerView == null)
      return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio177572));
    } else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    restoreScrollPosition();

    // Without a playlist or a service, pending auto-play waits for a later call.
    if (playlist == null || audioService == null)
      return;

    if (autoPlayTrack >= 0) {
      boolean matchesService = (playlist.isSameAs(audioService.getPlaylist()));
      if (audioService.isStopped() || (audioService.isPaused() && !matchesService)) {
        playTrack(autoPlayTrack);
      }
      autoPlayTrack = -1;
    } else if (pendingPlaylistRefresh) {
      boolean matchesService = (playlist.isSameAs(audioService.getPlaylist()));
      if (audioService.isStopped() || (audioService.isPaused() && !matchesService)) {
        playTrack(0);
      }
    } else {
      // no need to change what's playing
      return;
    }

    // Reached only from the auto-play or refresh branches; the plain return above leaves the flag
    // alone.
    pendingPlaylistRefresh = false;
  }

  /**
   * Moves the cursor, hands the playlist to the service and sends the play action for index i. The
   * adapter must return an item at i, otherwise nothing is sent.
   */
  private void playTrack(int i) {
    if (playlist != null)
      playlist.setCurrentIndex(i);

    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem audioItem = (adapter != null ? adapter.getItem(i) : null);

    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this,
          audioService.getClass());
      intent.putExtra("com.mivorio.dev625086.app610955.extra.TRACK_INDEX", i);
      startService(intent);

      // The title view is looked up again on the next update.
      titleView = null;
      // If the service is not bound yet it binds with the same intent; once bound, the controls
      // are refreshed right away.
      if (serviceBound == false) {
        serviceBinding = true;
        bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      } else
        refreshPlayerUi();
    }
  }

  /**
   * Expands the refresh action's progress view now if the item exists; otherwise it sets
   * startProgressWhenReady so onCreateOptionsMenu does it later.
   */
  private void showRefreshMenu() {
    boolean waitForMenu = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      waitForMenu = false;
    }
    startProgressWhenReady = waitForMenu;
  }

  /**
   * Collapses the progress view if the item exists and drops any deferred start.
   */
  private void hideRefreshMenu() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * position is the playlist position of the chosen track; the sound type comes from requestCode
   * (REQUEST_SET_RINGTONE, REQUEST_SET_NOTIFICATION or REQUEST_SET_ALARM). Both values are stored
   * in the pending fields first so the permission callbacks can finish the job. They are reset to
   * -1 once the sound is set or the request is refused.
   */
  private void prepareSoundSet(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingPosition = position;
    // Storage permission is also needed. With a rationale to show, the confirm dialog asks first,
    // and OK requests the permission using pendingRequestCode as the request code so
    // onRequestPermissionsResult maps the answer back.
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      boolean shouldShowRequestPermission =
          ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (shouldShowRequestPermission) {
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio177572.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  default:
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
              }
            }
        );

      } else {
        // Without a rationale, the permission is requested directly with the sound-type code.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // the request permission has already been granted
      switch (requestCode) {
        case REQUEST_SET_RINGTONE:
          setRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_SET_NOTIFICATION:
          setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_SET_ALARM:
          setRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingPosition = -1;
    }
  }

  /**
   * Request codes 1 to 3 are the REQUEST_SET_* values, and the position comes from
   * pendingPosition. An empty result array counts as refused. The pending fields are cleared
   * afterwards in every case, including codes passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SET_RINGTONE:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_SET_NOTIFICATION:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_SET_ALARM:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingPosition = -1;
  }

  /**
   * Stores the pending request and asks for confirmation. OK opens the system write-settings
   * screen for this package with request code 50, which onActivityResult handles; cancel or
   * dismiss drops the request.
   */
  private void requestSettingsPermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingPosition = position;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev625086.app610955"));
                Audio177572.this.startActivityForResult(intent, 50);
                break;
              default:
                pendingRequestCode = -1;
                pendingPosition = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingPosition = -1;
          }
        }
    );
  }

  /**
   * The same click listener serves OK and Cancel and tells them apart by the which argument; back
   * or outside-touch goes to the cancel listener.
   */
  private void showConfirmDialog(String text,
                                 final DialogInterface.OnClickListener onClickListener,
                                 final DialogInterface.OnCancelListener onCancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(text)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create().show();
  }

  /**
   * Checks in order: mounted storage, a playlist, a valid index, not a live stream, and telephony
   * for the ringtone type only. If all pass, the item, playlist folder and sound type go to
   * SetRingtoneService; each failure shows its own toast.
   */
  private void setRingtone(int position, int ringtoneType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem;
        audioItem = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.
                makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
          } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev625086.app610955.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev625086.app610955.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev625086.app610955.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).
              show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  /**
   * Maps the three RingtoneManager types to display names and throws IllegalArgumentException for
   * any other type.
   */
  private String getSoundTypeName(int ringtoneType) {
    int resId = -1;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(resId);
  }

  /**
   * Non-null only while registered; onStart creates and registers it and onStop unregisters it and
   * sets it back to null.
   */
  private AudioServiceReceiver serviceReceiver;

  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;

  /**
   * Used both as sound-type codes and as permission request codes.
   */
  private final static int REQUEST_SET_RINGTONE = 1;
  private final static int REQUEST_SET_NOTIFICATION = 2;
  private final static int REQUEST_SET_ALARM = 3;
  /**
   * Dialog ids for showDialog and removeDialog. They share values with the request codes, but the
   * two are separate id spaces.
   */
  final static int DIALOG_TRACK_INFO = 2;
  final static int DIALOG_GETTING_REMOTE_TRACK_INFO = 3;
  /**
   * Last text put in the title. It is saved across recreation and compared with the no_track
   * placeholder to decide whether an update may overwrite it.
   */
  private String statusText;

  /**
   * The text is stored even when the view cannot be found, so a later lookup or save still has it.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (titleView == null)
      titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setText(statusText);
  }

  /**
   * Cached title view; onStop and playTrack set it to null to force a fresh lookup.
   */
  private TextView titleView;

  private void setCurrentTime(String text) {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  private void setTotalTime(String text) {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }

  /**
   * Updates the seek bar and time from the service and reschedules itself every 1000 ms while the
   * service is playing; it stops once playback is not playing or the seek bar is gone. A position
   * of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormat.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Looks the seek bar up again on every call. When this playlist is playing in the service, it
   * shows the track's duration, position and title and starts progress updates. Otherwise it
   * disables the bar, zeroes the times and shows the no_track placeholder.
   */
  private void refreshPlayerUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The service title is used only when no status text is set, it is the placeholder, or
          // the title view is not cached; an error or stream text already shown is kept.
          if ((titleView == null) || (statusText == null) ||
              statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getCurrentTitle());
          }
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormat.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = audioService.getDuration();
          String durationString = (duration != -1 ? TimeFormat.format(duration) : "0:00");
          setTotalTime(durationString);
          // Progress updates are scheduled only while playing; paused or stopped playback leaves
          // the position fixed.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Only user drags seek, and only while this playlist is playing; the time label still
        // follows the drag when another playlist is playing.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingThisPlaylist())
                  audioService.seekTo(progress);
                setCurrentTime(TimeFormat.format(progress));
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetTimeBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * While paused, each tick toggles the current time label on or off. resetTimeBlink stops it and
   * leaves the label visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable(){
    @Override
    public void run() {
      if(currentTimeView != null) {
        if (timeBlinkVisible)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        // Flipped after each change, so the label alternates between visible and invisible each
        // tick.
        timeBlinkVisible = !timeBlinkVisible;
      }
    }
  });

  /**
   * Reconciles cache entries for this playlist's tracks in the background. doInBackground returns
   * whether any entry changed, and onPostExecute redraws the list when it did.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio177572 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      // A missing playlist or cache service skips all work and returns false.
      boolean dataSetChanged = false;
      if (activity.playlist != null && activity.cacheService != null) {
        boolean onWiFi = NetworkStatus.isWifi();
        boolean connected = NetworkStatus.isConnected();
        int size;
        // With a service, the full pass also starts queued downloads and updates play-state marks;
        // without one only the pinned and downloaded checks run.
        if (activity.audioService != null) {
          boolean matchesPlaylist = activity.playlist.
              isSameAs(activity.audioService.getPlaylist());
          // When the service is playing another list, AudioItem.empty() stands in as current so no
          // row matches.
          AudioItem currentItem = (matchesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
          size = activity.playlist.size();
          // Cancellation is checked before each item, so the cancel from onStop stops the loop
          // between items.
          for (int i = 0; i < size && !isCancelled(); ++i) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String url = audioItem.uri;
              boolean isCurrentItem = audioItem.isSameAs(currentItem);
              if (activity.cacheService.containsItem(url)) {
                CacheItem item = activity.cacheService.getItem(url);
                // A pinned item loses its flag unless it is on Wi-Fi and has a non-empty path to a
                // file that exists. For example, a pinned track whose file is present while on
                // mobile data is unflagged.
                if (item.pinned) {
                  boolean available = (onWiFi &&
                      activity.cacheService != null &&
                      item.path != null && item.path.length() > 0 &&
                      (new File(item.path).exists()));
                  if (!available) {
                    activity.cacheService.setItemFlag(url, false);
                    dataSetChanged = true;
                  }
                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  // Downloaded items get the flag when available, or are reset to NONE; either way
                  // the list counts as changed.
                  boolean available = (onWiFi &&
                      activity.cacheService != null &&
                      item.path != null && item.path.length() > 0 &&
                      (new File(item.path).exists()));
                  if (available)
                    activity.cacheService.setItemFlag(url, true);
                  else
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  dataSetChanged = true;
                }
                CacheItem.CacheState cacheState = item.state;
                // While connected, queued items that are cacheable and not live start downloading.
                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    activity.cacheService.downloadItem(audioItem.uri);
                  }
                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                    cacheState == CacheItem.CacheState.STREAMING) {
                  // A PLAYING or STREAMING mark on any item that is not the service's current
                  // track becomes STOPPED.
                  if (!matchesPlaylist || !isCurrentItem) {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                    dataSetChanged = true;
                  }
                }
              }
              // The current track is marked STREAMING or PLAYING while playing and PAUSED while
              // paused; a stopped service leaves its mark alone.
              if (matchesPlaylist && isCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                  }
                  dataSetChanged = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemStatus(
                      url, CacheItem.CacheState.PAUSED);
                  dataSetChanged = true;
                }
              }
            }
          }
        } else {
          // Without a service, only pinned and downloaded entries are checked.
          size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); ++i) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String url = audioItem.uri;
              if (activity.cacheService.containsItem(url)) {
                CacheItem item = activity.cacheService.getItem(url);
                if (item.pinned) {
                  boolean available = (onWiFi &&
                      activity.cacheService != null &&
                      item.path != null && item.path.length() > 0 &&
                      (new File(item.path).exists()));
                  // A pinned item that is still available needs no change and skips the changed
                  // flag.
                  if (!available)
                    activity.cacheService.setItemFlag(url, false);
                  else
                    continue;
                } else {
                  // Unpinned items that are not DOWNLOADED are left untouched.
                  if (item.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  boolean available = (onWiFi &&
                      activity.cacheService != null &&
                      item.path != null && item.path.length() > 0 &&
                      (new File(item.path).exists()));
                  if (available)
                    activity.cacheService.setItemFlag(url, true);
                  else
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                }
                dataSetChanged = true;
              }
            }
          }
        }
      }
      return dataSetChanged;
    }

    @Override
    protected void onPostExecute(Object result) {
      // The result is the Boolean produced by doInBackground.
      Boolean changed = (Boolean)result;
      // A task cancelled after finishing its work does not touch the list.
      if (!isCancelled() && changed) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

}

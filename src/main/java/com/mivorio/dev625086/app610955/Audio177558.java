/*
 * Shows a playlist of audio tracks in a RecyclerView and drives their playback through a bound
 * AudioService, with a control bar of play/pause, previous/next, shuffle, repeat, a seek bar and
 * elapsed and total times. The playlist is either built at once from resource arrays, or, when
 * those arrays are expandable, loaded or expanded by Audio177558_PlaylistManager and delivered
 * back through local broadcasts to PlaylistManagerReceiver. Service events reach
 * AudioServiceReceiver, and both services and all receivers are bound or registered in onStart and
 * released in onStop. Shuffle and repeat modes are kept in shared preferences and copied into both
 * the activity's playlist and the service's. A per-track context menu can set a track as ringtone,
 * notification or alarm sound after the write-settings and storage permission steps, share it,
 * show its track info through dialog 3 (progress) and then dialog 2 (details), or drive the cache
 * service.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for every control-bar button, and as the adapter's item-click and
 * context-menu listener, so all three kinds of input end up in methods of this class.
 */
public class Audio177558 extends MivorioActivity implements View.OnClickListener,
           AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio177558_activity_title); }

    int titleIndex = -1;

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Background colour taken from the toolbar swatch and painted behind the music controls; it
     * stays 0 until onToolbarSwatchReady reports a colour other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state and compared with the
     * no_track string to decide whether a new title may replace it.
     */
    private String statusText;

    private Playlist playlist;
    /**
     * True when the refresh action should stay in the options menu; onCreate sets it for
     * expandable playlists, and onCreateOptionsMenu removes the refresh item when it is false.
     */
    private boolean needRefreshAction;
    /**
     * Records that a refresh animation was asked for while refreshMenuItem was still null, so
     * onCreateOptionsMenu can start it once the item exists; saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * True when the track arrays can be expanded by the playlist manager; it decides whether
     * onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList or onServiceConnected plays track 0 once the playlist and service are
     * both present, then clears it.
     */
    private boolean autoPlayFirst;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once by refreshList or onServiceConnected and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;
    /**
     * The refresh item of the current options menu, or null before the menu exists or when the
     * refresh action was removed; start and stop of the refresh animation check it.
     */
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Whether the track info dialog (id 2) is open; saved and restored so a recreated activity
     * knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * Text shown in the track info dialog, one field per section. Each is saved in the instance
     * state so onPrepareDialog can refill the dialog after recreation; an empty or null field
     * hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, read in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog,
     * and cleared when the fetch reports back or is cancelled; it is also parcelled into the
     * instance state.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, cancelled from onDestroy or when the progress dialog is cancelled.
     */
    TrackInfoTask infoTask;
    /**
     * Content view of the track info dialog, inflated by prepareInfoDialog; it stays null until
     * dialog 2 is first created.
     */
    private View trackInfoView;

    /**
     * Sound type (one of the REQUEST_SETTINGS_* codes) and track index of a "set as" request that
     * is waiting for a permission answer; -1 in either means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Keys in the activity's own getPreferences file, which is separate from the prefs() file that
     * holds shuffle and repeat modes.
     */
    private static final String TRACK_LIST_POSITION_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    // Request codes for the storage permission, one per sound type
    private static final int REQUEST_SETTINGS_RINGTONE = 1;
    /**
     * These values double as the type passed to setAudioAs and as the request code of the storage
     * permission request, so onRequestPermissionsResult can map the code straight back to a
     * RingtoneManager type.
     */
    private static final int REQUEST_SETTINGS_NOTIFICATION = 2;
    private static final int REQUEST_SETTINGS_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened with startActivityForResult; it
     * differs from 1 to 3 so onActivityResult can tell it apart.
     */
    private static final int REQUEST_CODE_PERMISSION_FOR_SETTINGS = 50;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Colours for controls that are on and off. Both keep this start value until applyThemeColors
     * replaces them with theme colours.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound turns true in onServiceConnected, serviceStartRequested as soon as bindService
     * is issued. Together they stop onStart from binding twice and tell onStop whether
     * unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;

    /**
     * Service instance taken from the binder in onServiceConnected; null before the first
     * connection and after onDestroy, so every use checks it.
     */
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each receiver is non-null only while registered with the local broadcast manager, between
     * onStart and onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Switches for the context-menu entries; ringtone is also hidden on devices without telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share action is pinned to the action bar, otherwise it is removed from the
     * options menu.
     */
    private boolean shareInOptions = true;

    /**
     * Cache reconciliation started when the cache service connects and cancelled in onStop.
     */
    private SyncCacheTask syncCacheTask;

    /**
     * View lookups done lazily by the setters below; trackTitleView and seekBar are cleared in
     * onStop so they are looked up again later.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Current phase of the blinking elapsed-time text while paused, flipped on every BlinkTimer
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it; info
     * callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * A single reused toast, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    private LocalBroadcastManager localBroadcastManager;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Display rotation at creation time.
     */
    private int lastRotation = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController cacheController;

    private Playlist.RepeatMode getRepeatMode() {
        // Resolution order is the saved preference, then the playlist's own mode, then the
        // service's, then OFF. getSavedRepeatMode already falls back to OFF when the key is
        // missing, so the later fallbacks are used only when prefs() returns null.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: saved preference, playlist, service, then SEQUENTIAL, and
        // the later steps are reached only when prefs() returns null.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences p = prefs();
        // Enum.valueOf throws IllegalArgumentException if the stored text is not the name of a
        // RepeatMode constant; setRepeatMode stores name(), so values it wrote read back.
        return p != null ? Playlist.RepeatMode.valueOf(p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences p = prefs();
        // Reads the PLAYLIST_MODE key written by setShuffleMode; an unknown stored name makes
        // valueOf throw.
        return p != null
                ? Playlist.ShuffleMode.valueOf(p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListPosition() {
        // Scrolls the list back to the first fully visible row saved by saveListPosition, or to
        // row 0 when nothing was saved.
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            int currentItem = p.getInt(TRACK_LIST_POSITION_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentItem);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row; with no fully visible row (for example while the
            // list is empty) NO_POSITION is stored as 0 so restoreListPosition gets a valid row.
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePosition == RecyclerView.NO_POSITION)
                visiblePosition = 0;

            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt(TRACK_LIST_POSITION_KEY, visiblePosition);
                    if (playlist != null) {
                        // Playback state and current index are saved with the scroll position;
                        // commit writes synchronously before onPause returns.
                        e.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        e.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    private SharedPreferences prefs() {
        // One named preference file holding the REPEAT_MODE and PLAYLIST_MODE keys.
        return getSharedPreferences("com.mivorio.dev625086.app610955.AudioActivity", MODE_PRIVATE);
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the bound service holds a playlist that isSameAs this activity's, whatever
        // the playback state, so paused and stopped count too. Receivers and controls use it to
        // ignore service events for other lists.
        return audioService != null && playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return Audio177558.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Empty body without a super call, so the parent class's handling of this callback is not run
     * here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means the swatch gave no background colour; the control bar then keeps its current
        // colour, but the text colour is still applied.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the broadcast manager, control bar and list must exist before the
        // playlist is built, because building it calls refreshList, which needs recyclerView and
        // layoutManager.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio177558_activity_title);

        // Adding Music Controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is the control bar placeholder; after inflation it leaves the view tree. NO_ID
        // as inflated id makes the inflated view keep the id from its own layout, so later
        // findViewById calls find the buttons inside it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not cached. Every control click goes to onClick, which
        // dispatches on the view id.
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
        // recyclerView is used without a null check here, so the audio_main layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not looked up yet; the index picks the app title used as fallback share text.
        if (titleIndex == -1)
            titleIndex = AppTitles.getTitleIndex(this);

        boolean wasShowingTrackInfo;
        // wasShowingTrackInfo also becomes true when a fetch was in flight (pendingItem restored),
        // so the playlist load below uses max age 0 instead of one day.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                wasShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text immediately so the control bar shows it before the service
            // connects.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            wasShowingTrackInfo = false;
        }

        Intent comingFrom = getIntent();
        if (comingFrom != null) {
            // Index to play once both playlist and service are ready; -1 when the extra is absent.
            autoPlayTrack = comingFrom.getIntExtra("AutoPlayTrack", -1);
            comingFrom.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // When the manager is idle, decide how the list is built. An expandable list is requested
        // from the manager with a max age of 60 * 60 * 24 * 1000 = 86,400,000 ms (one day), or 0
        // when the info dialog was open; the result arrives through PlaylistManagerReceiver.
        if (!Audio177558_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio177558_track_types, R.array.Audio177558_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !wasShowingTrackInfo) ? 60 * 60 * 24 * 1000 : 0);
            }
            else {
                // Non-expandable case: the playlist is built synchronously from the four resource
                // arrays with the saved modes, and the class name as id lets later isSameAs checks
                // recognise it.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio177558/playlist_2";
                builder = builder.fromResources(this, R.array.Audio177558_track_files, R.array.Audio177558_track_titles,
                                     R.array.Audio177558_track_descriptions, R.array.Audio177558_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // The manager is already loading, so the playlist arrives later by broadcast; the
            // flags are recomputed only on a fresh start because a restored state already carries
            // them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio177558_track_types, R.array.Audio177558_track_files);
            }
            // Resumes the refresh animation if an expansion is still running.
            if (Audio177558_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys control the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to resolve the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    private void refreshList() {
        // The first call creates the adapter; later calls only hand it the new playlist so the
        // RecyclerView keeps its adapter.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177558));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        // Auto-play runs only when both playlist and service exist; otherwise onServiceConnected
        // handles it later. A requested track is played only if the service is stopped, or paused
        // on another list. Example: autoPlayTrack 2 with the service paused on this same list
        // leaves it paused, but the request is still consumed (set to -1).
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a requested track, nothing happens unless autoPlayFirst is set; it then
                // plays track 0 under the same stopped/paused rule.
                if (!autoPlayFirst)
                    return;
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything the dialogs need is saved here, because onCreate rebuilds them from these
        // keys.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog view so the description reopens at the
        // same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change retain is under way; onPause clears it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Player type is reread from preferences each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; serviceStartRequested is
        // set first so a second onStart before the connection arrives does not bind again.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev625086.app610955.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev625086.app610955.extra.PLAYER_TYPE", 0);
            bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // cacheBound holds bindService's result and decides whether onStop unbinds.
        Intent cacheIntent = new Intent("com.mivorio.dev625086.app610955.AudioCache.action.START", null, this, AudioCacheService.class);
        startService(cacheIntent);
        cacheBound = bindService(cacheIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only if it is not already registered; onStop unregisters and
        // nulls them, so every onStart registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app610955.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev625086.app610955.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev625086.app610955.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev625086.app610955.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev625086.app610955.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app610955.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev625086.app610955.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev625086.app610955.Audio177558.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev625086.app610955.Audio177558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev625086.app610955.Audio177558.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev625086.app610955.Audio177558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev625086.app610955.Audio177558.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Runs before the service is usually connected, so it often shows the no-track state;
        // onServiceConnected calls it again with real data.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved only while the manager is not busy, so a load or expansion
        // in progress is not overwritten.
        if (playlistExpandable && !Audio177558_PlaylistManager.isBusy(this)) {
            savePlaylistState();
        }

        if (syncCacheTask != null) {
            syncCacheTask.cancel(true);
            syncCacheTask = null;
        }

        // Unbinds even if only a bind was requested and no connection arrived yet, then resets
        // both flags so the next onStart binds again.
        if (serviceBound || serviceStartRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheBound) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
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

        // Cached views are dropped so the next refresh looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scroll position and playback state are written on every pause, so they survive the
        // process being killed.
        saveListPosition();

        retaining = false;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on restart. Status EXPANDED starts a new expansion,
        // SAVED reloads the saved list with the one-day max age (86,400,000 ms); other statuses do
        // nothing.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus = Audio177558_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(60 * 60 * 24 * 1000);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The info fetch holds a callback to this activity, so it is cancelled and the pending
        // item dropped before destruction.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries loading the ad into the same container used in onCreate.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Handle parent's options menu, inflate our own, and combine
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the action bar with its own icon when shareInOptions is set,
        // and removed otherwise.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInOptions) {
            // Put the share item always in action bar
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefreshAction is set. A refresh animation
        // requested before the menu existed is started here, now that the item can be expanded.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The parent's three-argument variant receives the inflater and the already filled menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    // Check the menu items matching the current shuffle and repeat modes
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked shuffle and repeat entries follow the
        // current modes. Example: repeat mode ONE_TRACK checks repeat_mode_single; OFF, and any
        // other value, fall through to repeat_mode_off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem currentItem = shuffleMenu.findItem(itemId);
                if (currentItem != null)
                    currentItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:     itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:    itemId = R.id.repeat_mode_all; break;
                    default:            break;
                }
                MenuItem currentItem = repeatMenu.findItem(itemId);
                if (currentItem != null)
                    currentItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void startRefreshAnimation() {
        // If the menu item exists its action view is expanded now; otherwise
        // startProgressWhenActionReady stays true and onCreateOptionsMenu starts the animation
        // later.
        boolean fromScratch = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            fromScratch = false;
        }
        startProgressWhenActionReady = fromScratch;
    }

    private void stopRefreshAnimation() {
        // Collapses the refresh action view if present and clears the pending flag so a later menu
        // build does not restart it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    private String getNowPlayingText(AudioItem item) {
        // Builds "title (artist, album, year)", listing only the non-empty parts separated by ",
        // ", and adds the uri after a space for shareable items. Example: title "Song", artist
        // "A", no album, year "1999" gives "Song (A, 1999)". Without a title the uri alone is
        // used. The result is wrapped in the listening_to format string.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String extra = "";
                    String separator = "";
                    if (hasArtist) {
                        extra += separator + artist;
                        separator = ", ";
                    }
                    if (hasAlbum) {
                        extra += separator + album;
                        separator = ", ";
                    }
                    if (hasYear) {
                        extra += separator + year;
                    }
                    title += " (" + extra + ")";
                }
                nowPlaying = title;
                if (item.isShareable()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Refresh saves the scroll position before asking the manager to expand, so refreshList
        // can restore it when the new list arrives.
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.track("Audio", "Refresh", "Audio177558");
                handled = true;
                break;
            // The shuffle entries leave handled false, so the selection is also passed to the
            // superclass.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat entries change the mode only when a playlist exists; without one they are
            // left to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Stop goes to the service as a start intent with the service's own stop action, not
            // as a direct method call.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share: {
                // Share text prefers the service's current title unless it is the no_track
                // placeholder, adding the uri of a shareable item; otherwise it uses the activity
                // playlist's current item, and finally the app title. Example: service title
                // "Song" with a shareable item gives the listening_to text for "Song" followed by
                // a space and the uri.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isShareable()) {
                            if (nowPlaying.length() > 0)
                                nowPlaying += " ";
                            nowPlaying += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrent();
                    nowPlaying = getNowPlayingText(currentItem);
                }

                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppTitles.getTitle(this, titleIndex));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default:
                break;
        }

        // Unhandled ids go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer laid out, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.track("Audio", "Play", "Audio177558");
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // The group id of each entry picks the action (1 ringtone, 2 notification, 3 alarm, 4
        // share, 6 track info) and the item id carries the track position, which
        // onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAs.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // itemId is the track position placed in the menu by onCreateContextMenu; -1 goes straight
        // to the superclass.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Each sound type first needs write-settings access; without it the request is
                // parked in pendingType/pendingIndex and resumed from onActivityResult.
                case 1:     // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAudioAs(REQUEST_SETTINGS_RINGTONE, itemId);
                        }
                        else {
                            requestSettingsPermission(REQUEST_SETTINGS_RINGTONE, itemId);
                        }
                    }
                    break;
                case 2:     // Notification Sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAudioAs(REQUEST_SETTINGS_NOTIFICATION, itemId);
                        }
                        else {
                            requestSettingsPermission(REQUEST_SETTINGS_NOTIFICATION, itemId);
                        }
                    }
                    break;
                case 3:     // Alarm Sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAudioAs(REQUEST_SETTINGS_ALARM, itemId);
                        }
                        else {
                            requestSettingsPermission(REQUEST_SETTINGS_ALARM, itemId);
                        }
                    }
                    break;
                // The share text comes from getNowPlayingText; an empty text falls back to the app
                // title, and a missing playlist or item produces an error toast instead of an
                // intent.
                case 4: {   // Share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String nowPlaying = getNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppTitles.getTitle(this, titleIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Sets the item and opens the progress dialog; onPrepareDialog for id 3 starts the
                // actual fetch.
                case 6:     // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Queues a background download of a remote, non-live track and hands the cache
                // service a PendingIntent that starts playback of that track when the download is
                // done.
                case 11:    // Start caching in background
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            PendingIntent pendingIntent = null;

                            // Two different request codes from IdGenerator keep the play and load
                            // PendingIntents distinct, since PendingIntents that differ only in
                            // extras would otherwise be treated as the same.
                            int requestId = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String itemTitle = audioItem.title;
                            Intent playIntent = new Intent(
                                    "com.mivorio.dev625086.app610955.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev625086.app610955.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev625086.app610955.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev625086.app610955.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev625086.app610955.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio177558_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev625086.app610955.extra.TITLE", itemTitle);
                            }
                            // The nested load intent lets the service reload this playlist from
                            // its JSON file if it has to start without the activity.
                            Intent loadIntent = Audio177558_PlaylistManager.createLoadIntent(this,
                                    "Audio177558_playlist.json");
                            playIntent.putExtra("com.mivorio.dev625086.app610955.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (pendingIntent != null) {
                                // With a bound cache service the download is requested directly;
                                // otherwise an intent with the same uri and AUTOPLAY true starts
                                // the service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev625086.app610955.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev625086.app610955.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev625086.app610955.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev625086.app610955.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.track("Audio", "Play", "Audio177558");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Immediate download, limited to remote, non-live items; it goes through the bound
                // service or, when not bound, a DOWNLOAD intent with AUTOPLAY false.
                case 12:    // Download immediate
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev625086.app610955.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev625086.app610955.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev625086.app610955.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:    // Cancel download immediate
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:    // Play
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.track("Audio", "Play", "Audio177558");
                    break;
                // Pause and stop act only when the clicked row is the current track of the list
                // the service is playing; autoStart is turned off first.
                case 16:    // Pause
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:    // Stop
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // For the current track the service seeks to 0 and its cached progress is reset;
                // for any other track only the cached progress is reset. Either way the adapter
                // redraws so the row's progress shows the restart.
                case 18:    // Start from beginning
                    if (audioService != null && playlist != null) {
                        boolean restartProgress = false;
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(itemId)) {
                            restartProgress = true;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            }
                        }
                        else if (audioCacheService != null) {
                            restartProgress = true;
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        if (restartProgress) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached copy of the item through the bound service, or with a DELETE
                // intent when it is not bound.
                case 19:    // Clear cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                            else {
                                Intent clearIntent = new Intent(
                                        "com.mivorio.dev625086.app610955.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                clearIntent.putExtra("com.mivorio.dev625086.app610955.extra.FROM_URI", audioItem.uri);
                                startService(clearIntent);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the superclass; every known group returns true after its
                // switch case.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        // The binder exposes the service through serviceReference. After connecting, the cache
        // file is selected, the entries of this activity's own cache file are merged into it, and
        // the sync task reconciles cache states with the playlist.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AudioBinder binder = (AudioBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio177558_cache.dat");
            syncCacheTask = new SyncCacheTask();
            syncCacheTask.activity = Audio177558.this;
            syncCacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheController = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app610955.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev625086.app610955.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's results. attachToService is true only when the service
         * exists and either has no playlist or has one that isSameAs this activity's, so the
         * service is never switched away from another list it is playing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService = true;
            if ("com.mivorio.dev625086.app610955.Audio177558.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    attachToService = false;
                }
                // Modes are read before the playlist is replaced, because getRepeatMode and
                // getShuffleMode fall back to the playlist's own modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the result through a static shared slot rather than in the
                // intent; a null there leaves the current list untouched.
                Playlist loaded = Audio177558_PlaylistManager.getSharedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded list is saved back at once, so onRestart sees status SAVED next
                    // time.
                    savePlaylistState();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // If the service is paused on this list, the elapsed time starts blinking to
                    // show the pause.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            // A failed load falls back to a fresh expansion from the resource arrays.
            if ("com.mivorio.dev625086.app610955.Audio177558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same replacement as for a loaded list, but without saving, since expandPlaylist
            // already asked the manager to save after expanding; the refresh animation stops here.
            if ("com.mivorio.dev625086.app610955.Audio177558.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio177558_PlaylistManager.getSharedPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only the ERROR action gets past this condition. An ERROR_EXPANDING status ends the
            // refresh animation; PlaylistStatus.valueOf throws if the status text is not a
            // constant name.
            if (!"com.mivorio.dev625086.app610955.Audio177558.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev625086.app610955.Audio177558.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs once the audio service is bound; it refreshes the controls first so seek bar, times
        // and title reflect the service right away.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AudioBinder binder = (AudioBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // If the service already holds a non-empty list that isSameAs ours, the activity
            // adopts the service's instance so both share one current index and state. If the
            // service has no list or an empty one, it is given ours. A non-empty list from another
            // source is left as it is.
            if (playlist != null && audioService != null) {
                Playlist newList = audioService.getPlaylist();
                if (newList != null && newList.size() != 0) {
                    if (playlist.isSameAs(newList)) {
                        playlist = newList;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(newList);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // Auto-play waits for this point when the playlist was ready before the service;
                // both triggers are cleared after one use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // Hand the given playlist to the service, keeping the service's current track selected in it
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the field playlist before calling, so playlist and newPlaylist are the
        // same object here. When matches reports the service list already matching, only the
        // playback state is copied; otherwise the method gives up if the service list is a
        // different playlist, and else finds the service's current track in the new list, first by
        // item and then by uri.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkConsistency();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only when it points at the item the
                    // service is playing; otherwise the search below decides, and -1 results leave
                    // the new list's index unchanged.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before being handed to it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void applyThemeColors(int textColor) {
        // -1 means resolve the primary text colour of the toolbar theme; if the theme attribute is
        // missing, activeColor keeps its previous value.
        if (textColor == -1) {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, attr));
                activeColor = textColor;
            }
        }
        else {
            activeColor = textColor;
        }

        // The inactive colour is derived from the active one through the theme, or equals it when
        // the theme attribute is missing.
        inactiveColor = activeColor;
        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, attr), activeColor);
        }

        // Playback buttons, title and times get the active colour; shuffle and repeat start
        // inactive until updateShuffleIndicator and updateRepeatIndicator set them per mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notifyMessage) {
        // Switching to SHUFFLE reshuffles the activity's list and, unless isIdenticalTo reports it
        // equal to that list, the service's list as well. Switching to SEQUENTIAL only changes the
        // mode field.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.isIdenticalTo(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Stored under PLAYLIST_MODE, which getShuffleMode reads first afterwards.
        SharedPreferences p = prefs();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }

        if (notifyMessage != null && notifyMessage.length() > 0)
            showToast(notifyMessage);
    }

    private void showToast(String msg) {
        // Empty or null messages are ignored; the same toast object is reused and retexted.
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

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel and tells them apart by the button argument;
        // dismissing with back calls cancelListener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notifyMessage) {
        // The mode goes to the service, the local playlist, the indicator and preferences, in that
        // order; REPEAT_MODE is read first by getRepeatMode afterwards.
        if (audioService != null) {
          audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
          playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences p = prefs();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }

        if (notifyMessage != null && notifyMessage.length() > 0)
            showToast(notifyMessage);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL draws the shuffle icon in the inactive colour, SHUFFLE keeps the current icon
        // in the active colour, and any other value shows the inactive icon and returns early.
        int color = activeColor;

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active,
        // ALL_TRACKS the plain icon active; any other value shows the inactive icon and returns.
        int color = activeColor;
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every service broadcast is dropped unless the service is working on this activity's
         * playlist, so another screen's playback never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
                return;
            if ("com.mivorio.dev625086.app610955.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.STATE");
                intent.getIntExtra("com.mivorio.dev625086.app610955.extra.PLAYER_TYPE", 0);
                // The state name comes as a string extra and is mapped back with valueOf. Playing
                // and Preparing show the pause button and stop blinking, Paused shows play and
                // blinks, Stopped resets progress and clears the title.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing: {
                        // Refresh, in case initiated this play by selecting new path
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlink();
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        setPlayPauseVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Paused: {
                        setPlayPauseVisible(false);
                        startBlink();
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        setPlayPauseVisible(false);
                        stopBlink();
                        // After a stop the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }

                // After any state change the list redraws so rows can show which track plays.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev625086.app610955.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored while the seek bar is not looked up, for example
                // between onStop and the next refresh.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev625086.app610955.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev625086.app610955.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no_track placeholder. While the service is stopped and the
                // title shows something else, the text is blanked instead, matching the Stopped
                // branch above.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev625086.app610955.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev625086.app610955.broadcast.ERROR".equals(action)) {
                // Error text from the service is shown in the title line.
                String message = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private void resetProgress() {
        // Looks the seek bar up again if it was cleared, then rewinds it and the elapsed time to
        // 0:00.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text survives to
        // onSaveInstanceState and the next lookup.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Updates the seek bar and elapsed time once, then reschedules itself every 1000 ms while the
     * service reports playing; the chain ends at the first run after playback stops or when the
     * seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means unknown; the bar gets -1 as progress and the time
                    // shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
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

    @Override
    public void onClick(View button) {
        if (button == null)
            return;
        int id = button.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Attach playlist, in case it wasn't done yet
                audioService.setPlaylist(playlist);
                // startIndex is reset with each playlist handover, as elsewhere in this class. The
                // current index is sent as the track to play, or 0 without a playlist.
                audioService.startIndex = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev625086.app610955.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev625086.app610955.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.track("Audio", "Play", "Audio177558");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // If the service is playing this list, it moves to the previous track itself;
            // otherwise only the local selection moves and the list redraws, with no playback.
            if (isCurrentPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            // Same split as for previous: the service advances when it holds this list, otherwise
            // the playlist steps with a MANUAL trigger.
            if (isCurrentPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.PlaylistTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call because onStop clears the cached
        // reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Live values are shown only when the service works on this list; otherwise the bar is
            // disabled and the bar, times and title fall back to the no-track state.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is used only when nothing meaningful is shown yet, so an
                    // error or status message is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    // Duration -1 means unknown and shows 0:00. Example: 245,000 is passed through
                    // TimeFormat.format for the total time, and the seek bar max is the same raw
                    // duration.
                    int duration = audioService.getDuration();
                    String totalTime = (duration != -1) ? TimeFormat.format(duration) : "0:00";
                    setTotalTime(totalTime);

                    // Starts the once-a-second progress updater while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only changes made by the user seek; the service is asked to seek only when it
                // plays this list, but the elapsed time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            String currentTime = TimeFormat.format(progress);
                            setCurrentTime(currentTime);
                        }
                    }
                });

                setPlayPauseVisible(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private void setPlayPauseVisible(boolean isPlaying) {
        // Pause is shown only when playing and the service holds this list; otherwise play is
        // shown, so the two buttons are never visible together.
        boolean showPause = isPlaying;
        if (showPause) {
            showPause = isCurrentPlaylistPlaying();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each tick sets the elapsed-time view to the current phase and then flips it, making the time
     * blink while paused; ticks do nothing while the view is not looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Blink the current time while paused
    private void startBlink() {
        // Started on Paused states and from the connection and load handlers.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // Stopping needs the view; once stopped the time is forced visible again so it does not
        // stay hidden at an off phase.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        // Maps the RingtoneManager type to its display name for toasts; any other value throws
        // IllegalArgumentException.
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    private static boolean isExternalStorageMounted() {
        // True only when external storage is mounted for reading and writing.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
        // reports none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void playTrack(int index) {
        // The index is set on the playlist first so the service receives it with the right current
        // track; the adapter must return an item at that index, or nothing is played.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                // The play action carries the index; trackTitleView is cleared so the next refresh
                // looks the title up again.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev625086.app610955.extra.TRACK_INDEX", index);
                startService(playIntent);
                trackTitleView = null;

                // When not bound yet the play intent doubles as the bind intent; once connected,
                // onServiceConnected refreshes the UI.
                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void requestSettingsPermission(int type, int index) {
        // The sound type and index are parked here because the system write-settings screen runs
        // as a separate activity and returns through onActivityResult.
        pendingType = type;
        pendingIndex = index;

        String description = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE:   pendingType = pendingIndex = -1; break;
                    // OK opens the system screen for this package; negative, other buttons and
                    // cancel clear the pending request.
                    case DialogInterface.BUTTON_POSITIVE:   // Request the permission
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.mivorio.dev625086.app610955"));
                        startActivityForResult(permissionIntent, REQUEST_CODE_PERMISSION_FOR_SETTINGS);
                        break;
                    default:                pendingType = pendingIndex = -1; break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = pendingIndex = -1;
            }
        };
        showConfirmDialog(description, clickListener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The result code of the settings screen is not used; canWriteSettings is checked
            // again and the parked request resumes through setAudioAs, which may in turn request
            // storage permission.
            case REQUEST_CODE_PERMISSION_FOR_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        setAudioAs(pendingType, pendingIndex);
                    }
                }
                else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Below API level M the write-settings permission is granted at install time, so true is
        // returned there.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The request code is the REQUEST_SETTINGS_* type, mapped here to its RingtoneManager
        // type; the parked request is cleared after any result, including codes passed to the
        // superclass.
        switch (requestCode) {
            case REQUEST_SETTINGS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SETTINGS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SETTINGS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    private void setAudioAs(int type, int index) {
        // The request is parked first so the rationale dialog and the permission result can still
        // reach it.
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // If a rationale should be shown, a confirm dialog explains the need first; otherwise
            // the storage permission is requested directly with the type as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String description = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:   pendingType = pendingIndex = -1; break;
                            case DialogInterface.BUTTON_POSITIVE:   // Request the permission
                                ActivityCompat.requestPermissions(
                                        Audio177558.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            default:                                pendingType = pendingIndex = -1; break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = pendingIndex = -1;
                    }
                };
                showConfirmDialog(description, clickListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                   type);
            }
        }
        else {
            // Storage permission already granted: the type is mapped straight to its
            // RingtoneManager type and the parked request cleared.
            switch (type) {
                case REQUEST_SETTINGS_RINGTONE:
                    setAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SETTINGS_NOTIFICATION:
                    setAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SETTINGS_ALARM:
                    setAs(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingType = pendingIndex = -1;
        }
    }

    private void setAs(int trackIndex, int type) {
        // Checks in order: storage mounted, playlist present, valid index and item, not a live
        // stream, telephony for ringtones; each failure shows its own toast and stops.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Set as ringtone requires telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The actual copying and setting is done by SetRingtoneService with the item,
                    // the playlist folder and the type; its outcome comes back as a broadcast to
                    // SetRingtoneReceiver.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev625086.app610955.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.mivorio.dev625086.app610955.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev625086.app610955.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Compared with an item's uri in differsFromLastBad and kept in the instance state; volatile
     * so reads on other threads see the latest value.
     */
    volatile String lastBadHtml;

    /**
     * Callback for asset and remote track info fetches; it holds the activity and item so the
     * result can be shown once it arrives.
     */
    private class InfoLoadCallback implements InfoCallback {
        final Audio177558 activity;
        final AudioItem audioItem;

        /**
         * Holds strong references to both until the fetch reports back.
         */
        public InfoLoadCallback(Audio177558 activity, AudioItem item) {
            this.activity = activity;
            audioItem = item;
        }

        /**
         * Called when the track info has been read; shows it in the track info dialog.
         */
        @Override
        public void onInfo(final TrackInfo audioInfo) {
            // Task and pending item are cleared right away; the dialog work is posted to the
            // handler so it runs on the activity's thread.
            activity.infoTask = null;
            activity.pendingItem = null;
            if (activity.handler != null) {
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Progress dialog 3 is removed rather than dismissed, so the next request
                        // creates a new one and onPrepareDialog starts a new fetch.
                        activity.removeDialog(3);
                        activity.trackInfoTitle = audioItem.title;
                        // A null TrackInfo leaves artist, album and year empty, which hides those
                        // sections in the dialog.
                        activity.trackInfoArtist = audioInfo != null ? audioInfo.artist : "";
                        activity.trackInfoAlbum = audioInfo != null ? audioInfo.album : "";
                        activity.trackInfoYear = audioInfo != null ? audioInfo.year : "";
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = audioItem.description;
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;
                        activity.showDialog(2);
                    }
                });
            }
        }
    }

    /**
     * Callback for stream metadata; complete forwards the result to showTrackInfo for the stored
     * item.
     */
    private class MetadataLoadCallback {
        final Audio177558 activity;
        final AudioItem audioItem;

        public MetadataLoadCallback(Audio177558 activity, AudioItem item) {
            this.activity = activity;
            audioItem = item;
        }

        /**
         * Called when the stream metadata has been read.
         *
         * @param source            the stream source description, or null if none was found
         */
        public void complete(final ShoutcastInfo source) {
            activity.showTrackInfo(audioItem, source);
        }
    }

    private void setTrackInfoFromSource(AudioItem item, ShoutcastInfo source) {
        String shoutcast;
        // ShoutcastInfo.empty() is treated like null: only the item title is shown and the stream
        // section stays empty.
        if (source != null && source != ShoutcastInfo.empty()) {
            // The title line gets the current song two line separators below the item title.
            // Example: title "Radio" with current song "Tune" becomes "Radio", an empty line, then
            // "Tune"; an empty current song leaves just "Radio".
            String separator = System.getProperty("line.separator");
            trackInfoTitle = source.getCurrentSong().length() > 0
                    ? item.title + separator + separator + source.getCurrentSong() : item.title;
            // Five lines: online or offline status (any non-zero online counts as online),
            // then current and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(source.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            source.currentListeners, source.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            source.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            source.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            source.bitrate)).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared because stream info fills only the title and stream
        // sections, so onPrepareDialog hides the other three.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void resetTrackInfoState() {
        // Clears the fetch bookkeeping without touching any dialog.
        infoTask = null;
        pendingItem = null;
    }

    void updateTrackInfoViews() {
        // Resets the saved scroll so the next dialog opens at the top.
        trackInfoScrollY = 0;
    }

    void hideTrackInfoProgress() {
        // Removes the progress dialog so it is built afresh on the next request.
        removeDialog(3);
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo source) {
        // Fetch bookkeeping is cleared before posting, so a cancel arriving meanwhile finds no
        // task.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfoFromSource(item, source);
                    trackInfoScrollY = 0;

                    // Show the prepared info dialog
                    showingTrackInfo = true;
                    // Dialog 2 is shown after the fields are set, because onPrepareDialog copies
                    // them into the view.
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    private boolean differsFromLastBad(String html) {
        // A null uri counts as not differing, so a live stream without uri is shown directly
        // without a metadata fetch.
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs every time showDialog is called, so dialog 2 is refilled from the
        // fields and dialog 3 starts a new fetch on each show.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each of the five sections is a heading, a divider line and a text; all three are
            // hidden when the field is null or empty and shown with the text otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String titleStr = trackInfoTitle;
                    // A missing title shows the track_has_no_title placeholder instead of an empty
                    // line.
                    if (titleStr == null || titleStr.length() <= 0) {
                        titleStr = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(titleStr);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable because the scroll view must
                        // finish layout with the new text before scrollTo can reach the saved
                        // offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            // Start fetching the track info for the selected item
            AudioItem gettingItem = pendingItem;
            // Live streams get a StationInfoTask unless their uri equals lastBadHtml, in which
            // case the item's own info is posted directly. Assets are read through an
            // AssetInfoTask on an opened file descriptor, and other items through a
            // RemoteInfoTask.
            if (gettingItem != null) {
                if (gettingItem.type.isLiveStream()) {
                    if (differsFromLastBad(gettingItem.uri)) {
                        pendingItem = gettingItem;
                        StationInfoTask.LoadCallback metadataCallback = new Audio177558StationInfoCallback(this, gettingItem);
                        StationInfoTask metadataTask = new StationInfoTask(metadataCallback);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{gettingItem.uri});
                    }
                    else {
                        handler.post(new Audio177558ShowItemInfo(this, gettingItem));
                    }
                }
                else {
                    pendingItem = gettingItem;
                    InfoCallback infoCallback = new Audio177558TrackInfoCallback(this, gettingItem);
                    RemoteInfoTask remoteInfoTask;
                    if (gettingItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                        infoTask = assetInfoTask;
                        try {
                            String uri = gettingItem.uri;
                            // Asset uris are relative to the playlist folder. Example: folder
                            // "music" and uri "a.mp3" open "music/a.mp3". An empty or null folder
                            // leaves the uri as is, as does a list that is still loading.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                uri = playlist.folder + "/" + uri;
                            }
                            // openFd throws IOException for a missing asset, and also for one
                            // stored compressed; the catch clears the fetch state and posts an
                            // error instead of a dialog.
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            assetInfoTask.execute(new AssetFileDescriptor[] { fd });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio177558ShowInfoError(this));
                            }
                        }
                    }
                    else {
                        remoteInfoTask = new RemoteInfoTask(infoCallback);
                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{gettingItem.uri});
                    }
                }
            }
            else if (handler != null) {
                // Without a pending item there is nothing to fetch, so only a toast is shown and
                // the progress dialog stays up.
                handler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(Audio177558.this, R.string.no_track_info_available, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    private Dialog prepareInfoDialog() {
        // The inflated view is kept in trackInfoView because onPrepareDialog fills it each time
        // the dialog is shown.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Both OK and cancel clear showingTrackInfo so a later recreation does not
                    // restore the dialog.
                    @Override
                    public void onClick(DialogInterface dlgInterface, int button) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
        return builder.create();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs are created once per id and reused until removeDialog, which is why the info
        // callbacks remove dialog 3 instead of dismissing it. Cancelling the progress dialog
        // cancels the fetch and removes the dialog only while a task is running.
        switch (id) {
            case 2: {
                return prepareInfoDialog();
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
                return pd;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return ("Audio").toLowerCase() + "_event";
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager loads the saved JSON file with the given maximum age in milliseconds; the
        // answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to
        // expandPlaylist.
        Intent loadIntent = new Intent("com.mivorio.dev625086.app610955.Audio177558.PlaylistManager.action.LOAD", null,
                this, Audio177558_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.FILENAME",
                "Audio177558_playlist.json");
        loadIntent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylistState() {
        Intent saveIntent = new Intent("com.mivorio.dev625086.app610955.Audio177558.PlaylistManager.action.SAVE", null,
                this, Audio177558_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.FILENAME",
                "Audio177558_playlist.json");
        // The playlist goes into the manager's static shared slot before the service starts, so
        // the manager finds it when it handles SAVE.
        Audio177558_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    private void expandPlaylist() {
        // An empty playlist with name, modes and id is placed in the shared slot, and the manager
        // fills it from the four resource arrays, saves it afterwards (SAVE_AFTER_EXPANDING) and
        // broadcasts PLAYLIST_EXPANDED.
        Intent expandIntent = new Intent("com.mivorio.dev625086.app610955.Audio177558.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio177558_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio177558/playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio177558_PlaylistManager.setSharedPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio177558_track_files);
        expandIntent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio177558_track_titles);
        expandIntent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio177558_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio177558_track_types);
        expandIntent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.FILENAME",
                "Audio177558_playlist.json");
        expandIntent.putExtra("com.mivorio.dev625086.app610955.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    private boolean isCachedFileAvailable(String path) {
        // Needs a bound cache service and a non-empty path whose file exists on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * Reconciles the cache service's entries with the current playlist off the main thread and
     * reports whether anything changed; the list is redrawn only then.
     */
    final class SyncCacheTask extends AsyncTask {
        Audio177558 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reads the activity's fields from the background thread; the loops stop early once
            // onStop cancels the task.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean wifi = NetworkStatus.isWifi();
                boolean connected = NetworkStatus.isConnected();

                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item, and the playing flag keeps it from being marked current below.
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // A pinned entry loses its pin unless on Wi-Fi with its file
                                // present. A downloaded, unpinned entry is pinned on Wi-Fi with
                                // its file present and otherwise reset to NONE. Example: pinned
                                // entry, no Wi-Fi, so setItemFlag false and changed becomes true.
                                if (cacheItem.pinned) {
                                    if (!(wifi && activity.isCachedFileAvailable(cacheItem.path))) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state read above is used, not any value set earlier in this
                                // pass. Queued remote non-live items start downloading when
                                // connected; a PLAYING or STREAMING entry that is not the
                                // service's current track is set to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playing || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED when paused; when neither, the entry
                            // is left unchanged.
                            if (playing && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(key, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the pin and downloaded reconciliation runs; entries
                    // that need no change are skipped with continue, so changed stays false for
                    // them.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (activity.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.pinned) {
                                    if (wifi && activity.isCachedFileAvailable(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(key, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The adapter redraws only when the task was not cancelled, something changed and the
            // list view still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}

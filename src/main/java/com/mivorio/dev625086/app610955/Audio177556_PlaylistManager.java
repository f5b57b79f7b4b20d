/*
 * Runs playlist loading, expansion from string-array resources, and saving on an IntentService
 * worker thread, one request at a time, and reports each outcome through in-process local
 * broadcasts. Cancellation arrives through onStartCommand on the main thread, which marks the
 * loader and builder that the worker shares through volatile fields. Each status change is kept in
 * a field and committed to shared preferences, so static helpers such as isExpanding can read it
 * from any context. A successful load or expansion stores its playlist in a static field, which
 * later expand and save requests take as input.
 */
package com.mivorio.dev625086.app610955;

import static com.mivorio.dev625086.app610955.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio177556_PlaylistManager extends IntentService {

    /**
     * Latest status set by setStatus. Error and not-loaded broadcasts copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared. For the rest of this instance's life, load
     * and expand requests end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The loader and builder in use are kept in fields so that a cancel request or onDestroy,
     * running on another thread, can stop them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    private static final String CLASS_NAME = Audio177556_PlaylistManager.class.getSimpleName();
    private static final String PACKAGE_NAME = "com.mivorio.dev625086.app610955.Audio177556.";
    private static final String ACTION_PREFIX = PACKAGE_NAME+"PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev625086.app610955.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String CATEGORY = Intent.CATEGORY_DEFAULT;
    /**
     * Broadcasts go only through LocalBroadcastManager with the default category added, so a
     * receiver's filter must match both the full action string and that category.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_FILTER_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_FILTER_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_FILTER_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_FILTER_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_FILTER_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Status is stored under one key, in its own private preferences file, as the enum constant's
     * name.
     */
    private static final String KEY_SP = PACKAGE_NAME + "PlaylistManager";
    private static final String KEY_SP_STATUS = "STATUS";
    private LocalBroadcastManager localBroadcaster;

    /**
     * Static, so it outlives service instances. It is replaced after each successful load or
     * expansion and is read by the expand and save actions.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing was stored. A stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus result = UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(KEY_SP, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(KEY_SP_STATUS)) {
                String stringStatus = sp.getString(KEY_SP_STATUS, UNKNOWN.name());
                result = PlaylistStatus.valueOf(stringStatus);
            }
        }
        return result;
    }

    public Audio177556_PlaylistManager() {
        super(CLASS_NAME);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == LOADING || status == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == SAVING || status == EXPANDING);
    }

    /**
     * Sets the max age to 0, which turns off the staleness check in loadPlaylist; the 24-hour
     * default applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio177556_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_FILTER_ERROR);
        intent.addCategory(CATEGORY);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the calling thread, so the stored status is current before
     * the next step or broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_SP_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(KEY_SP, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without being cancelled or failing and is still
     * fresh; every other outcome returns null, with the status saying why. Example: maxAge
     * 86,400,000 and a timestamp 25 hours before now give an age of 90,000,000, which is over the
     * limit, so the status becomes STALE. A timestamp later than now also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before loading, so time spent loading does not add to the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled open without an exception leaves the status as it was, a failed one
                // sets ERROR_LOADING; both return null.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMillis = (now - playlistLoader.timestamp);
                    if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge)) {
                        setStatus(STALE);
                    }
                    else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(FRESH);
                        // AudioService is told before the caller broadcasts the loaded playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistLoader.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING without attempting a
     * write. Otherwise the playlist is wrapped in a new loader, which replaces the playlistLoader
     * field, and written out, ending in SAVED or ERROR_SAVING with the matching broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_FILTER_PLAYLIST_SAVED);
        intent.addCategory(CATEGORY);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set here so the broadcaster exists before onHandleIntent runs for any request.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistBuilder != null)
                    playlistBuilder.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                // 24 hours in milliseconds.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals turns the result into CANCELLED_LOADING,
                    // even when a playlist was read.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent responseIntent = new Intent();
                                responseIntent.setAction(BROADCAST_FILTER_PLAYLIST_LOADED);
                                responseIntent.addCategory(CATEGORY);
                                setCurrentPlaylist(playlist);
                                responseIntent.putExtra(EXTRA_FILENAME, filename);
                                responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcaster.sendBroadcast(responseIntent);
                            }
                        }
                        else {
                            // status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
                            // or ERROR_LOADING, so receivers can tell why nothing loaded.
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(BROADCAST_FILTER_PLAYLIST_NOT_LOADED);
                            responseIntent.addCategory(CATEGORY);
                            responseIntent.putExtra(EXTRA_STATUS, status.name());
                            responseIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcaster.sendBroadcast(responseIntent);
                        }
                    }
                    else {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // A missing or empty filename fails before any loader is created.
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);

                // Expansion works on the playlist held in the static field, so a load or expansion
                // must have succeeded earlier in this process.
                Playlist inputPlaylist = Audio177556_PlaylistManager.getCurrentPlaylist();
                Playlist outputPlaylist = null;

                if (inputPlaylist != null) {
                    final String inputPlaylistId = inputPlaylist.id;

                    // An absent id extra yields 0, which is not a valid resource id, so callers
                    // must supply all four arrays.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and the later save then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                    }
                    else if (inputPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistBuilder = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.name);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the input's id, name, artwork,
                                // author, description and link; only its tracks come from the
                                // resource arrays.
                                playlistBuilder.artworkUrl = inputPlaylist.artworkUrl;
                                playlistBuilder.author = inputPlaylist.author;
                                playlistBuilder.description = inputPlaylist.description;
                                playlistBuilder.link = inputPlaylist.link;

                                outputPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A builder cancel is checked first, so it wins even if build() returned a
                    // playlist.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                    else if (outputPlaylist != null) {
                        setStatus(EXPANDED);
                        // AudioService gets the input playlist, while currentPlaylist and the
                        // broadcast take the expanded output.
                        AudioService.onPlaylistExpanded(inputPlaylist);
                        if (outputPlaylist != null) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(BROADCAST_FILTER_PLAYLIST_EXPANDED);
                            responseIntent.addCategory(CATEGORY);
                            setCurrentPlaylist(outputPlaylist);
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
                            localBroadcaster.sendBroadcast(responseIntent);
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(outputPlaylist, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                }
                else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist the static field holds. savePlaylist sets SAVING again
                // and handles a null playlist or filename.
                setStatus(SAVING);

                Playlist currentPlaylist = Audio177556_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader's state is left untouched; a pending or running
        // builder is always cancelled.
        if (status != SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
            playlistBuilder.cancel();
        super.onDestroy();
    }
}

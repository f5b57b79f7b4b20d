/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the action of each queued intent, and reports each outcome through local broadcasts. A
 * playlist that loads or expands successfully goes into a static field shared with other classes.
 * Expand and save read their input from that field, so a load or a setSharedPlaylist call must
 * come first. Every status change is also written to private shared preferences, so other
 * components can query progress through the static readers. Cancel requests arrive in
 * onStartCommand on the main thread and reach the worker through volatile fields.
 */
package com.mivorio.dev625086.app610955;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio177558_PlaylistManager extends IntentService {

    /**
     * onHandleIntent chooses the job from these action strings, but ACTION_CANCEL is acted on
     * earlier, in onStartCommand, so it does not wait behind a running job.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev625086.app610955.Audio177558.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev625086.app610955.Audio177558.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev625086.app610955.Audio177558.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev625086.app610955.Audio177558.PlaylistManager.action.CANCEL";
    /**
     * Extra keys use EXTRA_PREFIX, which differs from the action prefix because it has no
     * Audio177558 segment.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev625086.app610955.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Expanding saves its result only when this flag is true and the filename extra is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * These broadcasts go only through LocalBroadcastManager, so a receiver must register with the
     * same manager inside this process to get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev625086.app610955.Audio177558.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev625086.app610955.Audio177558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev625086.app610955.Audio177558.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev625086.app610955.Audio177558.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.mivorio.dev625086.app610955.Audio177558.PlaylistManager.broadcast.ERROR";

    /**
     * Set in onCreate before any intent is handled; every send method uses it.
     */
    private LocalBroadcastManager broadcastManager;

    // Loading
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Written on the main thread by a cancel intent and read by the worker between steps; volatile
     * makes the write visible across threads.
     */
    private volatile boolean cancelled;

    // Expanding
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so it outlives each service instance; it is replaced after a successful load or
     * expand, or through setSharedPlaylist, and is the input for expand and save.
     */
    private static Playlist sharedPlaylist;

    private static final String SP_PREFS = "com.mivorio.dev625086.app610955.Audio177558.PlaylistManager";
    private static final String SP_STATUS = "STATUS";
    /**
     * Mirrors the last status written to preferences; sendErrorBroadcast and the not-loaded
     * broadcast read it for their status extra.
     */
    private volatile  PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio177558_PlaylistManager() {
        super("Audio177558_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager =  LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the loader doing the write, so a loader is marked
        // cancelled only when the status is not SAVING.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a cancel here can
        // reach the loader or builder that the worker is still using.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String file = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day: 1000*60*60*24 = 86,400,000 ms, which fits in
                // an int before it widens to long; createLoadIntent sends 0 instead, which turns
                // the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (file != null && !"".equals(file)) {
                    final Playlist playlist = loadPlaylist(file, maxAge);

                    // Any of the three cancel signals makes the job report CANCELLED_LOADING, even
                    // when a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(file, null);
                    } else {
                        if (playlist != null) {
                            // Broadcast for anyone who is interested
                            if (playlist != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared field is set before the broadcast, so receivers that
                                // call getSharedPlaylist see the new playlist.
                                sharedPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, file);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // A null playlist without cancellation carries the reason that
                            // loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING, in the
                            // status extra.
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, file);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(file, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copying the static field to a local keeps the template fixed for this job, even
                // if the field is replaced while it runs.
                final Playlist templatePlaylist = sharedPlaylist;

                if (templatePlaylist != null) {
                    final String playlistId = templatePlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check when the flag is true; savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;

                    // A cancel that arrived before expansion starts skips building, so expander is
                    // not created for this job.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, templatePlaylist.id);
                    } else {
                        if (templatePlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // The builder starts from the template's id and name; the expanded
                                // playlist's id is what the broadcast reports.
                                expander = new Playlist.PlaylistBuilder(templatePlaylist.id, templatePlaylist.name);
                                if (expander != null) {
                                    final String [] files = res.getStringArray(filesResId);
                                    final String [] titles = res.getStringArray(titlesResId);
                                    final String [] descriptions = res.getStringArray(descsResId);
                                    final String [] trackTypes = res.getStringArray(typesResId);

                                    // Copy the template's common settings
                                    expander.author = templatePlaylist.author;
                                    expander.link = templatePlaylist.link;
                                    expander.description = templatePlaylist.description;
                                    expander.artworkUrl = templatePlaylist.artworkUrl;

                                    // The four string arrays are passed together in this order:
                                    // files, titles, descriptions, track types.
                                    playlist = expander
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // This check comes after build because a cancel in onStartCommand can reach
                    // the builder while addTracks or build is running.
                    if (expander != null && expander.isCancelled()) { // Cancelled while expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the template playlist here, not the built one.
                            AudioService.onPlaylistExpanded(templatePlaylist);

                            if (playlist != null) {
                                // Broadcast for anyone who is interested that our expanded playlist is available
                                final Intent expandedIntent = new Intent();
                                expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the template in the shared field
                                // before receivers are told.
                                sharedPlaylist = playlist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // Saving runs after the expanded broadcast, so a saved or error
                            // broadcast for the file follows it.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                        }
                    }
                } else {
                    // There is nothing loaded to expand, so there is no playlist id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Save writes whatever is in the shared field; if it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = sharedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // NB Service is stopped in onStartCommand
            }
        }
    }

    // Load
    static Intent createLoadIntent(Context context, String playlistFileName) {
        // Builds an explicit intent for this service. A maximum age of 0 turns staleness off,
        // because the check in loadPlaylist needs maxAgeMillis > 0.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio177558_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load succeeds and is fresh; otherwise it returns null with
     * the reason left in status. The loader is kept in a field so a cancel can reach it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageMillis = now - loader.timestamp;
                    // With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, the age is
                    // larger than maxAge, so the result is STALE. A timestamp in the future gives
                    // a negative age, which is also treated as stale.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Save
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // Wraps the playlist in a new loader and writes it, replacing the loader field, then
        // broadcasts either saved or an error carrying the filename.
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(playlistFilename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(playlistFilename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(playlistFilename, null);
        }
    }

    // Status
    private void setStatus(PlaylistStatus currentStatus) {
        // The field is updated first, and commit writes synchronously on the worker, so readStatus
        // sees the new value once this returns.
        status = currentStatus;
        saveStatusPref(SP_STATUS, status);
    }

    private void saveStatusPref(String name, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(SP_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(name, value.name());
                prefsEditor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(SP_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SP_STATUS)) {
            // An absent key gives UNKNOWN; if a stored name is not a PlaylistStatus constant,
            // valueOf throws IllegalArgumentException.
            value = PlaylistStatus.valueOf(prefs.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus loadingStatus = readStatus(context);
        // Expanding also counts as loading here.
        return loadingStatus == PlaylistStatus.LOADING || loadingStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus loadingStatus = readStatus(context);
        return loadingStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // Saving or expanding counts as busy; loading does not.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Utilities
    static Playlist getSharedPlaylist() {
        // Readable without a service instance; it is null until a load, an expand or
        // setSharedPlaylist fills it.
        return sharedPlaylist;
    }

    private void sendSavedBroadcast(String file) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void sendErrorBroadcast(String file, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included; the filename and playlist id extras are added only
        // when they are non-null, so receivers must handle either one being absent.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (file != null) {
            errorIntent.putExtra(EXTRA_FILENAME, file);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Matches the start of every action and broadcast string in this class, but not of the extra
     * keys.
     */
    public static String getActionPrefix() { return "com.mivorio.dev625086.app610955.Audio177558.PlaylistManager."; }

    /**
     * Lets callers provide the input for expand or save without loading a file.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }
}

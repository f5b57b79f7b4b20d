/*
 * Runs playlist work on the IntentService worker thread: loading a file with an age check,
 * expanding the shared in-memory playlist with tracks from string-array resources, and saving it
 * back to a file. Each phase is recorded as a PlaylistStatus in a field and in private shared
 * preferences, so other components can poll it through the static status helpers. Outcomes go out
 * as local broadcasts carrying a filename, playlist id or status name. A cancel request skips the
 * worker queue through onStartCommand and sets flags that the worker checks after loading or
 * building.
 */
package com.mivorio.dev625086.app610955;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev625086.app610955.Playlist.PlaylistBuilder;
import com.mivorio.dev625086.app610955.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The IntentService handles one intent at a time in arrival order, so load, expand and save never
 * overlap within one instance.
 */
public class Audio177566_PlaylistManager extends IntentService {
	/**
	 * Broadcast Intent actions and extra data
	 */
	/**
	 * Class prefix
	 */
	public static String getClassPrefix() {
		// Prefix for the broadcast and internal action strings; the extra keys and the preference
		// file name are spelled out in full and do not use it.
		return "com.mivorio.dev625086.app610955.Audio177566.PlaylistManager.";
	}

	/**
	 * Broadcast action used on a successful load
	 */
	public static final String ACTION_PLAYLIST_LOADED      = getClassPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED    = getClassPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED       = getClassPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast action used when the playlist will not load
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED  = getClassPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action used on any error
	 */
	public static final String ACTION_ERROR  			   = getClassPrefix() + "broadcast.ERROR";

	/**
	 * Extra data keys
	 */
	public static final String EXTRA_PLAYLIST_ID           = "com.mivorio.dev625086.app610955.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS                = "com.mivorio.dev625086.app610955.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME              = "com.mivorio.dev625086.app610955.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID          = "com.mivorio.dev625086.app610955.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID         = "com.mivorio.dev625086.app610955.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.mivorio.dev625086.app610955.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID    = "com.mivorio.dev625086.app610955.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.mivorio.dev625086.app610955.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Playlist parameters
	 */
	public static final String EXTRA_LOAD_MAX_AGE_MILLISECS = "com.mivorio.dev625086.app610955.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Shared preferences file and key holding the last status
	 */
	private static final String PREFS_NAME = "com.mivorio.dev625086.app610955.Audio177566.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Action IDs
	 */
	private static final String ACTION_LOAD = getClassPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getClassPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getClassPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getClassPrefix() + "action.CANCEL";

	/**
	 * Loader and builder of the job in progress; volatile because onStartCommand and onDestroy
	 * read them on the main thread while onHandleIntent replaces them on the worker.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder builder;
	/**
	 * Set by a cancel request on the main thread; read by the worker after a load and before and
	 * after an expansion.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status, used for the status name in error and not-loaded
	 * broadcasts and by onDestroy; the static helpers read the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so it outlives the service instance and can be read through getLoadedPlaylist;
	 * broadcastLoaded and broadcastExpanded replace it, and ACTION_EXPAND and ACTION_SAVE read it.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcaster;

	public Audio177566_PlaylistManager() {
		super("Audio177566_PlaylistManager");
	}

	/**
	 * Requests a load with maximum age 0, which loadPlaylist treats as accepting any age, so the
	 * file's timestamp never makes this request stale.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent();
		intent.setClass(context, Audio177566_PlaylistManager.class);
		intent.setAction(ACTION_LOAD);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_LOAD_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Every status change goes through here so the field and the stored preference stay in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}
	
	/**
	 * Returns a playlist only when the loader finishes without cancel or failure and its timestamp
	 * is recent enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
	 * left at the caller's LOADING when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new PlaylistLoader();
		if(loader != null) {
			long now;
			long loadedAt;
			long age;
			try {
				// now is taken before the load, so time spent loading is not counted in the age.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					loadedAt = loader.timestamp;
					age = now - loadedAt;
					// A maximum age of zero or less accepts any timestamp; otherwise age must lie
					// in 0..maxAge. Example: maxAge 3,600,000 and a timestamp two hours old give
					// age 7,200,000, which fails and marks the playlist STALE; a timestamp later
					// than now gives a negative age and is stale too.
					if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the fresh playlist here, before onHandleIntent
						// broadcasts the load result.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast; otherwise writes through a PlaylistLoader wrapping the playlist and reports SAVED
	 * or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Storing the saving loader in the field lets onDestroy see it; while status is SAVING,
		// onDestroy leaves it alone.
		loader = new PlaylistLoader(playlist);
		if(loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Reads the status persisted by saveStatus, so any component with a context can query it
	 * without the service instance; UNKNOWN when nothing is stored. valueOf needs the stored
	 * string to match a constant name, which saveStatus ensures by writing name().
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	private void saveStatus(String name, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString(name, value.name());
				// commit writes synchronously on the worker thread, so a status read right after a
				// step already sees it.
				edit.commit();
			}
		}
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper applicationContext) {
		PlaylistStatus status = getStatus(applicationContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper applicationContext) {
		PlaylistStatus status = getStatus(applicationContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper applicationContext) {
		PlaylistStatus status = getStatus(applicationContext);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before the first intent is handled, so every broadcast helper finds the
		// broadcaster set.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null)
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if(builder != null)
					builder.cancel();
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
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra defaults to 86,400,000 ms, one day.
				final long maxAge = intent.getLongExtra(EXTRA_LOAD_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if(filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist =  loadPlaylist(filename, maxAge);
					// A cancel during loading wins over any result: CANCELLED_LOADING is reported
					// through an error broadcast even if a playlist was produced.
					if(cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(loadedPlaylist != null) {
						broadcastLoaded(filename, loadedPlaylist);
					} else {
						// The not-loaded broadcast carries the status loadPlaylist set, so
						// receivers can tell a stale file from a missing or failed one.
						broadcastNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist currentPlaylist = getLoadedPlaylist();
				if(currentPlaylist != null) {
					Playlist result = null;
					// Each resource id defaults to 0 when absent; 0 is not a valid resource id, so
					// getStringArray throws Resources.NotFoundException unless the caller supplies
					// all four.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if(currentPlaylist != null) {
						final Resources resources = getResources();
						if(resources != null) {
							// The new playlist keeps the current one's id, name, artwork, author,
							// description and link, and takes its tracks from the four resource
							// arrays.
							builder = new PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							if(builder != null) {
								final String[] filesStrs = resources.getStringArray(filesId);
								final String[] titlesStrs = resources.getStringArray(titlesId);
								final String[] descsStrs = resources.getStringArray(descsId);
								final String[] typesStrs = resources.getStringArray(typesId);

								builder.artworkUrl = currentPlaylist.artworkUrl;
								builder.author = currentPlaylist.author;
								builder.description = currentPlaylist.description;
								builder.link = currentPlaylist.link;

								result = builder.addTracks(filesStrs, titlesStrs, descsStrs, typesStrs).build();
							}
						}
					}
						
					// A builder cancel reports CANCELLED_EXPANDING; a null result without a cancel
					// reports ERROR_EXPANDING, and the !cancelled test stops a second error
					// broadcast after the early cancel branch already sent one.
					if(builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if(result != null){
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						broadcastExpanded(result);
						// Saving runs after the expanded broadcast, so receivers see EXPANDED
						// before SAVED or a save error.
						if(saveAfterExpanding)
							savePlaylist(result, saveFileName);
					} else if(!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever getLoadedPlaylist holds; with nothing loaded or expanded yet,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		// A receiver's IntentFilter must list CATEGORY_DEFAULT to match, since every intent
		// category must appear in the filter.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			loadedPlaylist = playlist;
			
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastExpanded(Playlist playlist) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			loadedPlaylist = playlist;
			
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcaster.sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy() {
		// While a save runs, the loader is left uncancelled so the file write can finish; a
		// running or pending builder is cancelled regardless.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if(builder != null && (builder.isRunning() || builder.isPending()))
			builder.cancel();
		super.onDestroy();
	}
}

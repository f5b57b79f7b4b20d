/*
 * Runs playlist loading, track expansion and saving on the IntentService worker thread, and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in a private SharedPreferences file, so the static helpers can report progress without
 * a reference to the service. The static sharedPlaylist passes data between requests: a successful
 * load or expansion stores the playlist there, and later expand and save requests read it. A
 * cancel request arrives on the main thread through onStartCommand and sets volatile flags that
 * the worker thread checks after each phase.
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

public class Audio177572_PlaylistManager extends IntentService {

	/**
	 * Constants identifying intent actions
	 */
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	/**
	 * These prefixed strings can call getPrefix() during static initialisation because PREFIX is a
	 * compile-time constant, so its value is already available even though it is declared further
	 * down.
	 */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";

	/**
	 * Constants identifying intent extras
	 */
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev625086.app610955.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev625086.app610955.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev625086.app610955.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev625086.app610955.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev625086.app610955.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME =
			"com.mivorio.dev625086.app610955.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev625086.app610955.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev625086.app610955.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
			"com.mivorio.dev625086.app610955.PlaylistManager.extra.STATUS";
	/**
	 * Default maximum age (in milliseconds) of a playlist stored locally 
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE = 1000L * 60 * 60 * 24;
	
	/**
	 * Constants identifying intent broadcasts
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = 
			getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = 
			getPrefix() + "broadcast.ERROR";
	
	/**
	 * Literal constants
	 */
	private static final String STATUS = "STATUS";
	
	/**
	 * Also names the SharedPreferences file that holds the persisted status, read by getStatus and
	 * written by saveStatus.
	 */
	private static final String PREFIX = "com.mivorio.dev625086.app610955.Audio177572.PlaylistManager";
	/**
	 * Static, so it outlives each service instance. Expand and save requests read it, and it is
	 * replaced after each successful load or expansion.
	 */
	private static Playlist sharedPlaylist = null;

	/**
	 * The in-memory copy supplies EXTRA_STATUS in broadcasts and drives the check in onDestroy.
	 * setStatus keeps it in step with the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Only onStartCommand sets this to true. It is checked after a load and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;

	public Audio177572_PlaylistManager() {
		super("Audio177572_PlaylistManager");
	}

	/**
	 * Creates an intent to load the specified playlist without any maximum age check.
	 * 
	 * @param filename the location of the playlist to load.
	 */
	static Intent createLoadIntent(Context context, String filename) {
	    Intent result = new Intent(ACTION_LOAD, null, context, Audio177572_PlaylistManager.class);

	    result.putExtra(EXTRA_FILENAME, filename);
	    // Zero switches off the age check. An intent without this extra gets the one-day default
	    // in onHandleIntent instead.
	    result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    
	    return result;
	}
	
	/**
	 * Loads the playlist from the specified file, unless the stored playlist is
	 * older than the given maximum age.
	 * 
	 * @param filename the location of the playlist to load.
	 * @param maxAgeMilliseconds the maximum age of the stored playlist that is considered to be fresh;
	 * a value of zero or less disables the age check.
	 * @return the loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load() runs, so time spent reading the file does not
				// add to the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() &&
						!loader.hasFailed()) {

					// Check whether the stored playlist is older than the allowed maximum age
					long playlistAgeInMilliseconds = now - loader.timestamp;
					// Example: with a limit of 86,400,000 ms and a timestamp 25 hours old, the age
					// is 90,000,000 ms, so the playlist is stale. A timestamp in the future gives
					// a negative age and is also treated as stale.
					if (maxAgeMilliseconds > 0 && (playlistAgeInMilliseconds < 0 || playlistAgeInMilliseconds > maxAgeMilliseconds)) {
						// The playlist, although available, is deemed "stale"
						this.setStatus(PlaylistStatus.STALE);
						// Returns null with status STALE, so the caller broadcasts
						// PLAYLIST_NOT_LOADED carrying that status.
						return playlist;
					}
										
					playlist = loader.createPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					// A loader that was cancelled rather than failed leaves the status at LOADING.
					// The caller then detects the cancellation and reports it.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Retrieves the current status of the PlaylistManager service, as stored
	 * in the shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Reads the same file that saveStatus writes. valueOf throws IllegalArgumentException if
		// the stored text is not the name of a PlaylistStatus constant.
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFIX, MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(STATUS)) {
			String resultStr = sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(resultStr);
		}
		return result;
	}

	public static String getPrefix() {
		return PREFIX + ".";
	}

	static void setSharedPlaylist(Playlist playlist) {
		Audio177572_PlaylistManager.sharedPlaylist = playlist;
	}

	/**
	 * Saves the given playlist to the specified filename and 
	 * broadcasts a BROADCAST_PLAYLIST_SAVED broadcast or, if unsuccessful,
	 * a BROADCAST_ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Builds a loader around the playlist for writing. onDestroy leaves the loader alone
			// while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached either after invalid input or after save threw an IOException.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * The value is persisted as well, so other components can read the service's progress through
	 * getStatus and the is… helpers.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		this.saveStatus(STATUS, newStatus);
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(String preferenceName, PlaylistStatus status) {
		SharedPreferences sharedPrefs = this.getSharedPreferences(PREFIX, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(preferenceName, status.name());
				// commit writes synchronously, so the stored status is up to date before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers can use this to tell failures apart, for example CANCELLED_LOADING from
		// ERROR_SAVING.
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Retrieves whether a playlist is currently being expanded, according to
	 * the stored status.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Audio177572_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Retrieves whether a playlist is currently being loaded or expanded, according to
	 * the stored status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// These helpers report the last persisted status and do not check whether the service is
		// actually running.
		PlaylistStatus status = Audio177572_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Retrieves whether a playlist is currently being saved or expanded, according to
	 * the stored status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio177572_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	    // Every broadcast goes through this manager. IntentService runs onCreate before it hands
	    // any intent to onHandleIntent.
	    localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is not cancelled, so a save in progress can finish when the
		// service is destroyed.
		if (this.status != PlaylistStatus.SAVING &&
				this.loader != null &&
				(this.loader.isPending() ||
						this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.builder != null &&
				(this.builder.isPending() ||
						this.builder.isRunning())) {
			this.builder.cancel();
		}
		super.onDestroy();
	}	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit, which is 1000 × 60 × 60 × 24 = 86,400,000
				// ms.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);
				if (filename != null &&
						!"".equals(filename)) {
					// Attempt to load the specified playlist...
					Playlist playlist = this.loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked first, so a load cut short reports CANCELLED_LOADING
					// rather than PLAYLIST_NOT_LOADED.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast goes out, so
							// receivers can fetch it with getSharedPlaylist.
							Audio177572_PlaylistManager.sharedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion adds tracks to the playlist left by an earlier load or by
				// setSharedPlaylist. Without one, the request ends in ERROR_EXPANDING.
				Playlist partialPlaylist = Audio177572_PlaylistManager.sharedPlaylist;
				if (partialPlaylist != null) {
					String partialPlaylistId = partialPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Saving is considered only when the filename is not empty. A null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist = null;
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, partialPlaylist.id);
					} else if (partialPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// The builder copies the id, name and metadata from the partial
							// playlist. The tracks come from four parallel string-array resources
							// named by the intent extras.
							this.builder = new Playlist.PlaylistBuilder(
									partialPlaylist.id,
									partialPlaylist.name);
							if (this.builder != null) {
								String[] fileArray = resources.getStringArray(filesResId);
								String[] titleArray = resources.getStringArray(titlesResId);
								String[] descriptionArray = resources.getStringArray(descriptionsResId);
								String[] trackTypeArray = resources.getStringArray(trackTypesResId);
								this.builder.author = partialPlaylist.author;
								this.builder.artworkUrl = partialPlaylist.artworkUrl;
								this.builder.link = partialPlaylist.link;
								this.builder.description = partialPlaylist.description;
								expandedPlaylist = this.builder.addTracks(
										fileArray, titleArray,
										descriptionArray,
										trackTypeArray).build();
							}
						}
					}
					// Checked after build(), so a cancel that reaches the builder during expansion
					// reports CANCELLED_EXPANDING instead of success.
					if (this.builder != null && this.builder.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, partialPlaylistId);
					} else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(partialPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast,
							// so receivers see the new tracks.
							Audio177572_PlaylistManager.sharedPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						// The save happens within this same request, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else if (!this.cancelled) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, partialPlaylistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Setting SAVING before the save starts stops onDestroy from cancelling the saving
				// loader.
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whichever playlist the last successful load or expansion left in the
				// shared field.
				this.savePlaylist(Audio177572_PlaylistManager.sharedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel can
		// reach the running loader or builder without waiting behind the current request.
		boolean isCancelling = intent != null && ACTION_CANCEL.equals(intent.getAction());
		if (isCancelling) {
			this.cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			// stopSelf leads to onDestroy, which cancels any work still running. The cancel intent
			// itself is still passed to super and queued, and onHandleIntent ignores it.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}

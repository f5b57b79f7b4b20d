/*
 * Plays one playlist's tracks one at a time, creating a MediaPlayer per track and releasing the
 * old one first. Commands arrive as start intents. A PLAY that names a playlist the service does
 * not hold yet is deferred: the service asks a playlist manager to load it, and the static
 * onPlaylistLoaded hook, reached through the instance field, posts the loaded list to the main
 * thread, where playlistLoaded starts it. Every state change goes through setState, which copies
 * the state into the playlist, broadcasts it locally and moves the service into or out of the
 * foreground. The MediaPlayer callbacks do the rest: prepared starts playback, completion advances
 * by the repeat mode, and an error stops playback and broadcasts a message.
 */
package com.mivorio.dev625086.app610955;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with one MediaPlayer: assets, remote files and live streams.
 * Screens bind to it and send it the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it tells them
 * what happens through local broadcasts and shows a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
	/**
	 * The names of these values travel in STATE_CHANGED broadcasts and are what the playlist rows
	 * show.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.mivorio.dev625086.app610955.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = PREFIX + "extra.STATE";
	private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	private static final String CHANNEL_ID = "audio_playback";
	/** Apart from AudioCacheSaver.NOTIFICATION_ID, so a cache save ending does not take the playback notification away. */
	private static final int NOTIFICATION_ID = 2;

	/** The running instance, for the playlist managers' static hooks. */
	private static volatile AudioService instance;

	/** The track a deferred start begins at. */
	public int startIndex;
	/**
	 * Whether a deferred start plays once its list arrives; dropDeferredStart clears it.
	 */
	private boolean autoStart;
	/** The id of the playlist a deferred start waits for, or null. */
	private String pendingPlaylistId;
	/**
	 * Listens for the manager's PLAYLIST_NOT_LOADED and ERROR broadcasts while a deferred start
	 * waits. It is non-null only while registered, so dropDeferredStart unregisters it once.
	 */
	private BroadcastReceiver managerReceiver;

	private Playlist playlist;
	/**
	 * Used only while no playlist is set; otherwise the playlist's own repeat mode is read and
	 * written.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private MediaPlayer player;
	private AudioItem currentItem;
	/**
	 * The index last announced with TRACK_CHANGED. Starting at -1 makes the first track broadcast.
	 * Replaying the same index, as ONE_TRACK repeat does, sends no new TRACK_CHANGED.
	 */
	private int playingIndex = -1;
	private boolean streaming;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Starts empty, so setNowPlayingText broadcasts only when the text really changes.
	 */
	private String nowPlayingText = "";
	private LocalBroadcastManager broadcaster;
	private Handler handler;

	/** Called on a manager's worker thread after a fresh load: starts a deferred PLAY waiting for it. */
	public static void onPlaylistLoaded(final Playlist playlist) {
		// The volatile field is read once, so the null check and the posted call use the same
		// instance.
		final AudioService service = instance;
		if (service != null && playlist != null) {
			// Posting to the main looper keeps every change to the service's fields on one thread.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.playlistLoaded(playlist);
				}
			});
		}
	}

	/** Called on a manager's worker thread when EXPAND has built a new list for replaced's id. */
	public static void onPlaylistExpanded(Playlist replaced) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcaster = LocalBroadcastManager.getInstance(this);
		// Published here for the static hooks; onDestroy clears it only if it still points at this
		// instance.
		instance = this;
		// Notification channels exist from Android O on, and startForeground on O needs the
		// channel to exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		// Unregisters any waiting manager receiver before the player is released.
		dropDeferredStart();
		releasePlayer();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder is built for every bind.
		return new AudioBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, such as a redelivery without data, matches no action and does nothing.
		String action = intent == null ? null : intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			// PAUSE acts only while Playing; in Preparing, Paused or Stopped it is ignored.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stopPlayback();
		} else if ((ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) && playlist != null && playlist.size() > 0) {
			if (ACTION_PREVIOUS.equals(action)) {
				playlist.previous();
			} else {
				playlist.next(Playlist.PlaylistTrigger.MANUAL);
			}
			playTrack(playlist.getCurrentIndex());
		}
		// START_NOT_STICKY: the system does not restart the service on its own after killing it.
		return START_NOT_STICKY;
	}

	private void play(Intent intent) {
		// -1 when the intent names no track, which later counts as an invalid index.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			// The list isn't here yet: have the manager load it, and start once onPlaylistLoaded
			// delivers it.
			dropDeferredStart();
			// Any earlier wait has just been dropped, so only the newest PLAY waits; its index and
			// the autoStart flag are held until playlistLoaded sees the matching id.
			startIndex = index;
			autoStart = true;
			pendingPlaylistId = playlistId;
			String title = intent.getStringExtra(EXTRA_TITLE);
			// The title from the intent is shown while the list loads, and the state goes to
			// Preparing at once.
			setNowPlayingText(title == null ? "" : title);
			setState(PlaybackState.Preparing);
			String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
			if (prefix != null) {
				// For example, the prefix "p." listens for "p.broadcast.PLAYLIST_NOT_LOADED" and
				// "p.broadcast.ERROR"; either one cancels the wait and reports Stopped.
				IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
				filter.addAction(prefix + "broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				managerReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent broadcast) {
						dropDeferredStart();
						setState(PlaybackState.Stopped);
					}
				};
				broadcaster.registerReceiver(managerReceiver, filter);
			}
			// With no load intent the service just waits for the hook or a manager broadcast; a
			// cancelled PendingIntent ends the wait at once.
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null) {
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					dropDeferredStart();
					setState(PlaybackState.Stopped);
				}
			}
		} else if (playlist != null) {
			// Reached when the intent names no playlist or names the one already held; with
			// neither a named id nor a playlist, PLAY does nothing.
			dropDeferredStart();
			// Resumes instead of restarting when paused and the index names the same item, or
			// names none, as with a PLAY without a track index.
			if (state == PlaybackState.Paused && (AudioItem.areSame(playlist.getItem(index), currentItem) || !playlist.isValidIndex(index))) {
				player.start();
				setState(PlaybackState.Playing);
			} else if (state == PlaybackState.Playing && !playlist.isValidIndex(index)) {
				// Already playing: nothing to resume.
			} else {
				if (!playlist.isValidIndex(index)) {
					// Example: index -1 with current index 3 valid plays track 3; if the current
					// index is also invalid, track 0 plays.
					index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
				}
				playTrack(index);
			}
		}
	}

	private void playlistLoaded(Playlist loaded) {
		if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
			// autoStart is read before dropDeferredStart clears it.
			boolean start = autoStart;
			dropDeferredStart();
			setPlaylist(loaded);
			if (start) {
				playTrack(startIndex);
			}
			// Stopped is reported when no start is wanted or startIndex has no item. In that case
			// playTrack returned early and left the Preparing state that play set.
			if (!start || playlist.getItem(startIndex) == null) {
				setState(PlaybackState.Stopped);
			}
		}
	}

	private void dropDeferredStart() {
		pendingPlaylistId = null;
		autoStart = false;
		if (managerReceiver != null) {
			broadcaster.unregisterReceiver(managerReceiver);
			managerReceiver = null;
		}
	}

	private void playTrack(int index) {
		// An index with no item returns before anything is released, so the current track keeps
		// playing.
		AudioItem item = playlist == null ? null : playlist.getItem(index);
		if (item == null) {
			return;
		}
		// Releasing first also clears currentItem and streaming, which the new track sets again.
		releasePlayer();
		playlist.setCurrentIndex(index);
		if (index != playingIndex) {
			playingIndex = index;
			sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
		}
		currentItem = item;
		// An empty or missing title shows the no_track string instead.
		setNowPlayingText(item.title == null || item.title.length() == 0 ? getString(R.string.no_track) : item.title);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// The partial wake lock keeps the CPU running while playback goes on with the screen off.
		player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; with no
				// folder, "a.mp3".
				AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// The descriptor is closed once setDataSource returns, and also when it
					// throws.
					fd.close();
				}
				streaming = false;
			} else {
				// A remote file that the shared cache holds plays from its downloaded copy.
				AudioCacheMap cache = item.type.isLiveStream() ? null : AudioCacheService.getCache("audio_cache.dat");
				// Live streams skip the cache lookup; other remote files use the cached path only
				// if the cache reports them downloaded.
				String path = cache != null && cache.isDownloaded(item.uri) ? cache.getPath(item.uri) : null;
				// The file must also exist on disk, or the item's URL is used.
				boolean cached = path != null && new File(path).exists();
				player.setDataSource(cached ? path : item.uri);
				// Only a remote item played from its URL counts as streaming; assets and cached
				// copies do not.
				streaming = item.isRemote() && !cached;
			}
			// Preparing is set before the asynchronous prepare, and onPrepared later moves to
			// Playing.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException e) {
			// A data source that cannot be opened stops playback and broadcasts an error naming
			// the track.
			fail(item, e.toString());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// With no playlist there is nothing to advance to.
		if (playlist == null) {
			stopPlayback();
			return;
		}
		// ONE_TRACK replays the same index without moving the playlist.
		if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
			playTrack(playlist.getCurrentIndex());
			return;
		}
		int finished = playlist.getCurrentIndex();
		playlist.next(Playlist.PlaylistTrigger.MANUAL);
		// Example: with five tracks, finishing track 4 and next leaving the index at 4 stops
		// playback, unless the mode is ALL_TRACKS, which plays whatever index next set.
		if (getRepeatMode() == Playlist.RepeatMode.ALL_TRACKS || playlist.getCurrentIndex() != finished) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stopPlayback();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(currentItem, "MediaPlayer error " + what + ", " + extra);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		// Receivers get the position the player reports once the seek has finished, in
		// milliseconds.
		intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
		sendLocalBroadcast(intent);
	}

	private void fail(AudioItem item, String reason) {
		// Playback stops first, so receivers see Stopped before the error message.
		stopPlayback();
		String title = item == null || item.title == null ? "" : item.title;
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, title, reason));
		sendLocalBroadcast(intent);
	}

	private void stopPlayback() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		setNowPlayingText("");
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Cleared even without a player, so isStreaming and getCurrentItem report no track after
		// any stop.
		currentItem = null;
		streaming = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		// The list being played carries the state, which its screen's rows show.
		if (playlist != null) {
			// The shared playlist carries the state that AudioListAdapter reads for the current
			// row.
			playlist.playbackState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		sendLocalBroadcast(intent);
		if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
			// Preparing and Playing keep the service in the foreground with the notification.
			// Paused leaves the foreground but keeps the notification, and Stopped removes it.
			startForeground(NOTIFICATION_ID, buildNotification());
		} else {
			stopForeground(newState == PlaybackState.Stopped);
		}
	}

	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getCurrentTitle())
				.setOngoing(true);
		// Tapping the notification opens the screen whose class name is the playlist id, marked
		// with fromNotification.
		if (playlist != null && playlist.id != null) {
			// The playlist's id is the class name of the screen it belongs to.
			Intent intent = new Intent().setClassName(this, playlist.id);
			intent.putExtra(EXTRA_FROM_NOTIFICATION, true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
		}
		return builder.build();
	}

	private void setNowPlayingText(String text) {
		// text must not be null; callers pass "" for no text.
		if (!text.equals(nowPlayingText)) {
			nowPlayingText = text;
			Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
			sendLocalBroadcast(intent);
		}
	}

	private void sendLocalBroadcast(Intent intent) {
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
		// to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		// Only the reference changes: the player, the state and the current index are left as they
		// are.
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True while the player holds a prepared track, so duration, position and title are valid. */
	public boolean hasTrack() {
		// Preparing is excluded because the player's duration and position are not valid before
		// onPrepared.
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	/** True when the current track comes from the network: a stream or an uncached remote file. */
	public boolean isStreaming() {
		return currentItem != null && streaming;
	}

	public String getCurrentTitle() {
		return nowPlayingText;
	}

	public int getPosition() {
		// -1 when no prepared track is held.
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		// Live streams, no track, and a non-positive duration from the player all give -1.
		int duration = hasTrack() && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
		return duration > 0 ? duration : -1;
	}

	public void seekTo(int ms) {
		// Seeks are ignored for live streams and when no prepared track is held; onSeekComplete
		// reports the new position.
		if (hasTrack() && !currentItem.type.isLiveStream()) {
			player.seekTo(ms);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		} else {
			repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// SEQUENTIAL when no playlist is set.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setAutoStart(boolean on) {
		// Only takes effect through a pending deferred start, which playlistLoaded reads.
		autoStart = on;
	}

	public String getPlayAction() {
		// Screens read the action strings here to build the start intents that onStartCommand
		// matches.
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}

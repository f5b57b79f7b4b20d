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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one in-memory AudioCacheMap as current and follows its load and save through broadcasts
 * from AudioCacheLoader and AudioCacheSaver. It counts FileDownloader downloads so the service
 * stays in the foreground while any counted download is unfinished.
 */
public class AudioCacheService extends Service implements CacheController {
    // initial cache size
    static int defaultCacheSize() { return 1024; }

    // caches that have been loaded into memory, keyed by file name
    static private Map<String, AudioCacheMap> cacheMaps;

    // the current cache
    private String currentFileName = "";
    private AudioCacheMap currentCache;

    // the name of the file currently being loaded
    private String loadingFileName;
    // a file waiting to be loaded once the current save has finished
    private String pendingLoadFileName = "";

    // the name of the file currently being saved, so that the same file is not saved twice at once
    private String savingFileName;

    /**
     * Number of counted downloads not yet finished. The foreground notification stays up while it
     * is above 0.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URLs of downloads that have been started and not yet finished.
     */
    private Set<String> pendingDownloads;
    private StatusListener externalStatusListener;

    /*
    the local broadcast manager singleton instance
    */
    @SuppressWarnings("WeakerAccess")
    LocalBroadcastManager localBroadcastManager;

    /*
     broadcast receiver that listens for broadcasts sent from other objects within this app (on the same device)
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev625086.app610955.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                boolean consumed = false;

                String fileName = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.FILENAME");

                // do a normal load or a merge load?
                if (intent.getBooleanExtra("com.mivorio.dev625086.app610955.extra.MERGE_AND_DELETE", false)) {
                    // loaded a merged cache file. this code will be less complex than the normal load code
                    // because we won't be switching the current cache
                    if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                        // get the existing cache
                        AudioCacheMap mergeCache = AudioCacheService.getCache(fileName);
                        // A merge only happens for a file other than the current one whose cache
                        // is already in cacheMaps. Otherwise the broadcast is ignored, and nothing
                        // is deleted, marked or re-broadcast.
                        if (mergeCache != null) {
                            // make sure it is registered
                            if (mergeCache != null) {
                                // set up the new cache
                                mergeCache.deleteCallback = deleteCallback;
                                mergeCache.statusListener = internalStatusListener;

                                // merge it with the current cache, then set it as the current cache
                                if (mergeCache != currentCache && currentCache != null) {
                                    // The call merges the current cache into mergeCache, not the
                                    // other way round. mergeCache then becomes the current cache
                                    // and is registered under currentFileName, so the merged
                                    // file's entries end up under the current file's name.
                                    mergeCache.merge(currentCache);
                                }
                                currentCache = mergeCache;

                                // re-register the current cache, this is the one we're merging everything into
                                registerCache(currentFileName, currentCache);
                            }

                            // delete the merged cache file, we do not need it any more
                            File file = getFileStreamPath(fileName);
                            final String filePath = file.getAbsolutePath();
                            if (file.exists()) {
                                // The delete runs asynchronously and its result is ignored. The
                                // file is marked not found below whether or not the delete
                                // succeeds, so later mergeAndDelete calls skip it.
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        // don't do anything
                                    }
                                });
                                deleteTask.execute(filePath);
                            }

                            // mark that file as not found (we've deleted it, it doesn't exist any more)
                            // next time we try to load it, we will know to ignore it
                            AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                            // Removing this entry cannot drop the current cache only because the
                            // outer check requires fileName to differ from currentFileName. The
                            // current cache was just registered under currentFileName.
                            if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                // forget the cache associated with the file name
                                cacheMaps.remove(fileName);
                            }

                            // we are done with this item
                            consumed = true;
                        }
                    }

                    // mark that we've changed the cache and should re-save it at some point
                    if (consumed) {
                        // Setting lastChangeTime makes hasChangesSinceSave() true, so the merged
                        // cache is written on the next saveIfChanged().
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                }
                else if (fileName != null &&  fileName.length() > 0 && fileName.equals(currentFileName)) {
                    // loaded the file we are looking for
                    switchCache(fileName, true);

                    // this file no longer waits to be loaded
                    if (fileName.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }

                    // broadcast that we have finished loading
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);

                    // we are done with this load
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev625086.app610955.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // the currently loading file was cancelled
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.FILENAME");
                // Results for a load other than the one in progress are dropped.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // broadcast that it has been cancelled
                    broadcastCancelled(fileName);

                    // we are done with this load
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev625086.app610955.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // the file to load was not found
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.FILENAME");

                // do a normal load or a merge load?
                if (intent.getBooleanExtra("com.mivorio.dev625086.app610955.extra.MERGE_AND_DELETE", false)) {
                    // did a merged load, and the cache does not exist. this means we will
                    // probably try to load this file again later and we should ignore it
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    // did a normal load, broadcast an error
                    broadcastError();

                    // we are done with this load
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev625086.app610955.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // there was an error loading the currently loading file
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.FILENAME");

                // do a normal load or a merge load?
                if (intent.getBooleanExtra("com.mivorio.dev625086.app610955.extra.MERGE_AND_DELETE", false)) {
                    // did a merged load. always ignore any error
                }
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    // did a normal load, broadcast an error
                    broadcastError();

                    // we are done with this load
                    loadingFileName = "";
                }
            }
        }
    }

    /*
     broadcast receiver that listens for broadcasts sent from other objects within this app (on the same device)
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app610955.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // finished saving a cache file
                // the saved file may or may not be our currently waiting one

                String fileName = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.FILENAME");
                // Only the save this service is waiting for counts. lastSaveTime is the time SAVED
                // arrives, and hasChangesSinceSave() compares lastChangeTime against it. Cancelled
                // and failed saves leave lastSaveTime alone, so the cache stays marked as changed.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // this was the file we were currently waiting for
                    // remember the save time
                    lastSaveTime = System.currentTimeMillis();

                    // broadcast that we have saved
                    broadcastSaved(fileName);

                    // no longer waiting for a save
                    savingFileName = "";

                    // check if there is a load waiting
                    loadingWaitingToStart();
                }
            }
            else if ("com.mivorio.dev625086.app610955.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // the cache saver was cancelled
                // the saved cache may or may not be our currently waiting one

                String fileName = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // this was the cache that we were currently waiting for
                    // don't remember the save time

                    // broadcast that it has been cancelled
                    broadcastCancelled(fileName);

                    // no longer waiting for a save
                    savingFileName = "";

                    // check if there is a load waiting
                    loadingWaitingToStart();
                }
            }
            else if ("com.mivorio.dev625086.app610955.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // there was an error saving the cache
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // broadcast an error
                    broadcastError();

                    // no longer waiting for a save
                    savingFileName = "";

                    // check if there is a load waiting
                    loadingWaitingToStart();
                }
            }
        }

        /**
         * Start a load that was requested while a save was in progress
         */
        private void loadingWaitingToStart() {
            // check if we have requested to load a file while a save was in progress
            if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                // expect to get a LOADED broadcast or ERROR broadcast when the load is complete
                // we will deal with those broadcasts in the other broadcast receiver (loaderReceiver)
                loadCache(pendingLoadFileName);
                // loadCache already clears pendingLoadFileName when it starts the load. Clearing
                // it here also covers the case where loadCache skipped the call because that file
                // was already loading.
                pendingLoadFileName = "";
            }
        }
    }

    /*
    broadcast receiver that listens for broadcasts sent from other objects within this app (on the same device)
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // AUDIO_CACHE_FILENAME is the cache file that was current when download() started. If
            // the current file has changed since, the item is handled below only when the current
            // cache holds the same URL.
            String audioCacheFileName = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.AUDIO_CACHE_FILENAME");
            boolean itemAvailableNow = false;
            if (audioCacheFileName != null) {
                itemAvailableNow = audioCacheFileName.equals(currentFileName);
            }

            if ("com.mivorio.dev625086.app610955.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // started a download
                String key = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.FROM_URI");
                // currentCache is non-null here. It only becomes null in onDestroy, which
                // unregisters this receiver first.
                if (key != null && key.length() > 0 && (itemAvailableNow || currentCache.contains(key))) {
                    String path = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.TO_PATH");

                    // update the item status
                    currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(key);

                    // broadcast on to listeners
                    broadcastDownloading(key, path);
                }
            }

            if ("com.mivorio.dev625086.app610955.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // finished a download

                String key = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // is this an item we are interested in listening for
                    if (itemAvailableNow || currentCache.contains(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.TO_PATH");

                        // update the item status
                        currentCache.setDownloaded(key, true);
                        currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                        // check if we need to autoplay the file
                        if (intent.getBooleanExtra("com.mivorio.dev625086.app610955.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev625086.app610955.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // broken pending intent, will ignore
                                }
                            }
                        }

                        // check if we need to decrement the download count
                        boolean decrementDownloadCount = itemAvailableNow || isPending(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // broadcast on to listeners
                        broadcastDownloaded(key, path);

                        // The count is clamped at 0 so extra finish broadcasts cannot drive it
                        // negative. When it reaches 0, the cache is saved if changed and
                        // stopForeground(true) removes the progress notification.
                        if (decrementDownloadCount) {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();

                                // remove the notification
                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file
                    if (!itemAvailableNow) {
                        String path = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.TO_PATH");

                        // start a service to add the download to that cache file
                        if (audioCacheFileName != null && audioCacheFileName.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
                            Intent setDownloadedIntent = new Intent("com.mivorio.dev625086.app610955.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the downloader's broadcast are copied first,
                                // including AUTOPLAY and AUTOPLAY_INTENT. The puts below come
                                // after the copy, so they override copied values with the same
                                // keys.
                                setDownloadedIntent.putExtras(intent.getExtras());
                            }
                            setDownloadedIntent.putExtra("com.mivorio.dev625086.app610955.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            setDownloadedIntent.putExtra("com.mivorio.dev625086.app610955.extra.KEY", key);
                            setDownloadedIntent.putExtra("com.mivorio.dev625086.app610955.extra.PATH", path);

                            // On Android O and later, a service started with
                            // startForegroundService must call startForeground soon after
                            // starting, or the system treats it as failing.
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev625086.app610955.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // got progress on a download
                String key = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.FROM_URI");
                if (key != null && key.length() > 0 && (itemAvailableNow || currentCache.contains(key))) {
                    long progress = intent.getLongExtra("com.mivorio.dev625086.app610955.extra.PROGRESS_BYTES", 0);
                    long length = intent.getLongExtra("com.mivorio.dev625086.app610955.extra.TOTAL_BYTES", 0);

                    // update the status notification with the new progress
                    String notificationText = "";
                    String filePath = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.TO_PATH");
                    if (filePath != null) {
                        // Keeps only the file name, so "/data/cache/a.mp3" shows as "a.mp3". A
                        // backslash is looked for only when there is no slash. With neither, the
                        // whole path is shown, and with no TO_PATH the text is empty.
                        int filenameStart = filePath.lastIndexOf('/');
                        if (filenameStart < 0) {
                            filenameStart = filePath.lastIndexOf('\\');
                        }
                        if (filenameStart >= 0) {
                            notificationText = filePath.substring(filenameStart + 1);
                        }
                        else {
                            notificationText = filePath;
                        }
                    }
                    // Byte counts are cast to int for setProgress, so totals above
                    // Integer.MAX_VALUE wrap: 3,000,000,000 becomes -1,294,967,296. A missing
                    // TOTAL_BYTES gives a maximum of 0. The id matches startForeground, so this
                    // updates the foreground notification in place.
                    Notification notification = getNotificationBuilder().setContentText(notificationText).setProgress((int)length, (int)progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.mivorio.dev625086.app610955.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.FROM_URI");
                if (key != null && key.length() > 0 && (itemAvailableNow || currentCache.contains(key))) {
                    currentCache.setStatus(key, CacheItem.CacheState.CANCELLED);

                    // this download was counted as active, so we're done with it
                    if (itemAvailableNow || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();

                            // remove the notification
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev625086.app610955.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.FROM_URI");
                if (key != null && key.length() > 0 && (itemAvailableNow || currentCache.contains(key))) {
                    currentCache.setStatus(key, CacheItem.CacheState.ERROR);
                    // With a message, this ERROR broadcast carries it in ERROR_MESSAGE and the URL
                    // in FILE, as broadcastErrorMessage does.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // broadcast an error carrying the message
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev625086.app610955.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev625086.app610955.extra.ERROR_MESSAGE", errorMessage).putExtra("com.mivorio.dev625086.app610955.extra.FILE", key);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }

                    // this download was counted as active, so we're done with it
                    if (itemAvailableNow || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();

                            // remove the notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // times of the last change and the last save of the current cache
    private long lastChangeTime;
    private long lastSaveTime;

    /*
     * Get the cache directory for the cache
     *
     * @return the cache directory for the cache
     */
    public final String getCacheDirectory() {
        String result = "";
        if (currentCache != null)
        {
            result = currentCache.getDirectory();
        }
        return result;
    }

    /**
     * This callback is invoked when a file is deleted from the local system
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback() {
        // Called by AudioCacheMap when it deletes a file itself. A failed delete is reported with
        // a localized message that includes the path.
        @Override
        public void onFileDeleted(String url, String path, boolean deleted) {
            // something has been deleted from the local storage
            if (deleted) {
                // broadcast that the file has been deleted
                broadcastDeleted(url, path);
            }
            else {
                // failed to delete the file
                String deleteFailedMsg = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(url, deleteFailedMsg);
            }
        }
    };

    /*
     * create an in-memory cache for the service
     */
    public AudioCacheService() {
        // default empty cache
        currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    }

    /**
     * Called when a client binds to the service.
     *
     * @param intent the intent that is being bound to
     * @return binder that allows clients to get reference to the service
     */
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned on every bind.
        return new AudioBinder<>(this);
    }

    /**
     * Called by the system when the service is first created. Do not call this method directly.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkStatus.init(this);

        // get the local broadcast manager singleton instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // get an instance of the notification manager for updating the download progress
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // set up the notification channel if android oreo or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id must match the one used in getNotificationBuilder. IMPORTANCE_LOW, with
            // lights, vibration and badge off, keeps the frequent progress updates quiet.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Both null and the NULL_CACHE sentinel are replaced by a fresh empty cache so the status
        // listener below can be attached.
        if (currentCache == null || currentCache == AudioCacheMap.NULL_CACHE) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        // From here every status change in the cache goes through internalStatusListener, which
        // marks the cache as changed.
        currentCache.statusListener = internalStatusListener;

        // make sure any broadcasts from the downloader are listened to
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app610955.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev625086.app610955.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev625086.app610955.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev625086.app610955.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev625086.app610955.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // make sure any broadcasts from the saver are listened to
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app610955.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev625086.app610955.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev625086.app610955.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // savingFileName starts as "" so the equals checks in the receivers never compare
                // against null.
                savingFileName = "";
            }
        }
        // make sure any broadcasts from the loader are listened to
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app610955.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev625086.app610955.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev625086.app610955.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev625086.app610955.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        // make sure any broadcasts from the updater are listened to
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app610955.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev625086.app610955.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev625086.app610955.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * The system calls this method to start a service.
     *
     * @param intent contains information about what is to happen
     * @param flags extra flags
     * @param startId id of the start request
     * @return START_NOT_STICKY, the system will not restart the service if killed
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // get the command that was passed
        String action = intent.getAction();

        // The action must not be null. Actions not listed below are ignored, and START_NOT_STICKY
        // means the system does not restart the service after it is killed.
        if (action.equals("com.mivorio.dev625086.app610955.AudioCache.action.START")) {
            // the service was started so that it can prepare to do something
        }
        else if (action.equals("com.mivorio.dev625086.app610955.AudioCache.action.SAVE_CACHE")) {
            // file name is optional. if not given then use the one that was currently loaded
            String fileName = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. If both are empty,
            // saveCache ignores the request.
            if ((fileName == null || fileName.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0))
            {
                fileName = currentFileName;
            }

            // save only if the file has changed
            boolean saveOnlyIfChanged = intent.getBooleanExtra("com.mivorio.dev625086.app610955.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always starts.
            boolean doSaveChanges = saveOnlyIfChanged ? hasChangesSinceSave() : true;

            if (doSaveChanges) {
                saveCacheFile(fileName);
            }
        }
        else if (action.equals("com.mivorio.dev625086.app610955.AudioCache.action.LOAD_CACHE")) {
            // file name is optional. if not given then use the one that was currently loaded
            String fileName = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0))
            {
                fileName = currentFileName;
            }
            loadCache(fileName);
        }
        else if (action.equals("com.mivorio.dev625086.app610955.AudioCache.action.SET_ITEM")) {
            // nothing is done for this action
        }
        else if (action.equals("com.mivorio.dev625086.app610955.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.FROM_URI");
            boolean force = intent.getBooleanExtra("com.mivorio.dev625086.app610955.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev625086.app610955.extra.AUTOPLAY", false);
            PendingIntent pendingAutoplay = intent.getParcelableExtra("com.mivorio.dev625086.app610955.extra.AUTOPLAY_INTENT");
            download(url, force, autoPlay, pendingAutoplay);
        }
        else if (action.equals("com.mivorio.dev625086.app610955.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.FROM_URI");
            deleteCache(key);
        }

        return START_NOT_STICKY;
    }

    /*
     * Called by a client when a different cache file becomes current
     *
     * @param fileName The name of the new cache file
     */
    public final void setCurrentFile(String fileName)
    {
        // fileName must not be null, and an empty name is ignored. Choosing the current file again
        // does nothing. Leaving a named file saves it first and switches without a merge. For the
        // first file chosen, the unnamed default cache is merged in only when that file's cache is
        // already in memory.
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    // already the current file
                    return;
                }
                else if (currentFileName != null && currentFileName.length() > 0)
                {
                    // if changing the current file name, then save the current one
                    flushCurrentCache();

                    // start loading current file name
                    switchCache(fileName, false);
                }
                else {
                    // load the specified file name
                    switchCache(fileName, true);
                }
            }
            else {
                // start loading current file name
                switchCache(fileName, false);
            }
        }
    }

    /*
     * Set whether an item is marked as downloaded
     *
     * @param key The url of the file
     * @param flag The new value of the flag
     */
    public final void setItemFlag(String key, boolean flag)
    {
        if (currentCache != null) {
            currentCache.setDownloaded(key, flag);
        }
    }

    /*
     * Update the progress and state of an item
     *
     * @param key The key of the item to update
     * @param progress The progress for the update
     * @param state The new state (downloaded, download fail, download cancel, download, queued etc)
     */
    public final void updateItem(String key, int progress, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.update(key, progress, state);
        }
    }

    /*
     * Update the state of an item
     *
     * @param key The key of the item to update
     * @param status The new state
     */
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    /*
     * Update the progress of an item
     *
     * @param key The key of the item to update
     * @param progress The progress for the update
     */
    public final void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    /*
     * Called by a client activity to see if an item exists in the cache or not
     *
     * @param key The url of the file
     */
    public final boolean containsItem(String key)
    {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.contains(key);
        }
        return result;
    }

    /*
     * Get the cache item of a url
     *
     * @param key The url of the file
     */
    public final CacheItem getItem(String key)
    {
        CacheItem result;
        if (currentCache != null) {
            result = currentCache.getItem(key);
        }
        else {
            // Without a cache an empty item is returned rather than null.
            result = CacheItem.emptyItem();
        }
        return result;
    }

    /*
     * Check whether the file of a url has been downloaded
     *
     * @param key The url of the file
     */
    public final boolean isDownloaded(String key)
    {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.isDownloaded(key);
        }
        return result;
    }

    /*
     * Get the item path from a url
     *
     * @param key The url of the file download
     */
    public final String getItemPath(String key)
    {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getPath(key);
        }
        return result;
    }

    /*
     * Get the item url from a path
     *
     * @param path The local path of the file
     */
    public final String getItemKey(String path)
    {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getKey(path);
        }
        return result;
    }

    /*
     * Start downloading a file into the current cache
     *
     * @param key The url of the file to download
     * @param force Do we download the file again? (main use is for refreshing a downloaded files)
     * @param autoplay Do we autoplay the file once it has downloaded?
     * @param pendingAutoplay a pending intent that is sent to start the autoplay
     */
    public final boolean download(String key, boolean force, boolean autoplay, PendingIntent pendingAutoplay)
    {
        // A URL that is already pending returns true without being counted again. Only a download
        // handed to the downloader increments activeDownloads and starts the foreground
        // notification, so a cached file or a missing network leaves the count alone.
        if (isPending(key)) {
            // already downloading it
            return true;
        }

        boolean result = false;
        if (currentCache != null && key != null && key.length() > 0) {
            // if the file has already been cached, then broadcast it as being available
            if (!force && currentCache.isDownloaded(key)) {
                String path = currentCache.getPath(key);
                // A stored path whose file no longer exists falls through to a fresh download.
                if (new File(path).exists()) {
                    currentCache.setStatus(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }

            if (NetworkStatus.isConnected()) {
                // show the download notification and count this download
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                currentCache.setStatus(key, CacheItem.CacheState.QUEUED);

                // The result of mkdirs is not checked; a directory that already exists is fine.
                File file = new File(currentCache.getDirectory());
                file.mkdirs();
                // The path is stored in the cache before the download starts, and TO_PATH is read
                // back from the cache.
                String path = currentCache.createPath(key);
                currentCache.setPath(key, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev625086.app610955.extra.FROM_URI", key);
                downloadIntent.putExtra("com.mivorio.dev625086.app610955.extra.TO_PATH", currentCache.getPath(key));
                downloadIntent.putExtra("com.mivorio.dev625086.app610955.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev625086.app610955.extra.AUTOPLAY", autoplay);
                // The downloader's broadcasts carry this file name back. That is how the receiver
                // tells whether a result still belongs to the current cache.
                downloadIntent.putExtra("com.mivorio.dev625086.app610955.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.mivorio.dev625086.app610955.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingAutoplay != null) {
                    downloadIntent.putExtra("com.mivorio.dev625086.app610955.extra.AUTOPLAY_INTENT", pendingAutoplay);
                }
                // OVERWRITE is always sent as false. force only decides whether the already-cached
                // shortcut above is skipped.
                downloadIntent.putExtra("com.mivorio.dev625086.app610955.extra.OVERWRITE", false);
                // text/html is passed as a type the downloader is told not to accept.
                ArrayList<String> unacceptableRedirectMimeTypes = new ArrayList<String>();
                unacceptableRedirectMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev625086.app610955.extra.UNACCEPTABLE_MIME_TYPES", unacceptableRedirectMimeTypes);
                startService(downloadIntent);
                result = true;

                // The key becomes pending only once the downloader has been started.
                addPendingDownload(key);
            }
        }
        return result;
    }

    /*
     * Start downloading a file without overwriting it and without autoplay
     *
     * @param key The url of the file to download
     */
    public final boolean downloadItem(String key)
    {
        return download(key, false, false, null);
    }

    /*
     * Cancel a download of the current cache
     *
     * @param key The url of the resource
     */
    public final void cancelDownload(String key)
    {
        if (currentCache != null && key != null && key.length() > 0) {
            // if the file is downloading or queued then cancel it
            CacheItem.CacheState cacheStatus = currentCache.getStatus(key);
            // Only queued or running downloads are cancelled. The count is released when the
            // downloader's CANCELLED broadcast arrives.
            if (cacheStatus == CacheItem.CacheState.QUEUED || cacheStatus == CacheItem.CacheState.DOWNLOADING) {
                Intent downloadIntent = new Intent("com.mivorio.dev625086.app610955.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev625086.app610955.extra.FROM_URI", key);
                downloadIntent.putExtra("com.mivorio.dev625086.app610955.extra.TIMESTAMP", System.currentTimeMillis());
                downloadIntent.putExtra("com.mivorio.dev625086.app610955.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(downloadIntent);
            }
        }
    }

    /*
     * Delete a downloaded file from the device and mark its item as not downloaded
     *
     * @param key The url of the item
     */
    public final boolean deleteCache(String key) {
        boolean result = false;
        // A delete needs a non-empty key, NetworkStatus.isConnected() and the item marked as
        // downloaded; otherwise false is returned. Once accepted it returns true before the
        // asynchronous delete has finished.
        if (currentCache != null && key != null && key.length() > 0 && NetworkStatus.isConnected() && currentCache.isDownloaded(key)) {
            // try to delete the file from storage
            final String path = currentCache.getPath(key);
            if (path != null && path.length() > 0) {
                // A file that is already gone is only marked not downloaded, without a DELETED
                // broadcast.
                if (new File(path).exists()) {
                    final AudioCacheMap cache = currentCache;
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // This runs after the delete task finishes, possibly after this
                            // service is destroyed, and acts on the cache that held the file.
                            if (success) {
                                // mark the item as not downloaded
                                cache.setDownloaded(key, false);
                                cache.setStatus(key, CacheItem.CacheState.READY);

                                // broadcast to any listeners
                                broadcastDeleted(key, path);
                            } else {
                                // broadcast the error and the reason for it
                                String deleteFailedMsg = getString(R.string.unable_to_delete_file, path);
                                broadcastErrorMessage(key, deleteFailedMsg);
                            }
                        }
                    });
                    deleteTask.execute(path);
                }
                else {
                    // mark the item as not downloaded
                    currentCache.setDownloaded(key, false);
                    currentCache.setStatus(key, CacheItem.CacheState.READY);
                }
            }

            result = true;
        }
        return result;
    }

    /*
     * Load the local cache from file storage
     *
     * @param fileName The name of the file to load from file storage
     */
    final void loadCache(String fileName) {
        // only start a load if this file is not already being loaded
        if (fileName != null && fileName.length() > 0 && !(fileName.equals(loadingFileName))) {
            // remember which file we are going to load
            loadingFileName = fileName;

            // loadingFileName blocks a second load of the same file until the loader reports
            // LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for it.
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev625086.app610955.extra.FILENAME", fileName);
            startService(loadIntent);

            // this load is no longer waiting
            if (fileName.equals(pendingLoadFileName))
            {
                pendingLoadFileName = "";
            }
        }
    }

    /*
     * Make the cache of the given file the current one, loading it if it is not in memory
     *
     * @param fileName The name of the file whose cache becomes current
     * @param mergePrevious Merge the previous current cache into the cache found in memory
     */
    private void switchCache(String fileName, boolean mergePrevious) {
        AudioCacheMap newCache = getCache(fileName);
        // The file's cache is not in memory yet. An empty cache is registered under the name at
        // once so getCache finds it, and the file is loaded in the background. Items touched
        // before LOADED arrives live in this empty cache. They are merged when switchCache runs
        // again with mergePrevious and finds a different cache object registered.
        if (newCache == null)
        {
            // empty cache
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            currentCache.statusListener = internalStatusListener;
            registerCache(fileName, currentCache);

            // start loading the new file
            loadCache(fileName);
        }
        else {
            // switch to a cache that has been loaded into memory
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = internalStatusListener;

            // With mergePrevious, whatever the previous current cache collected is merged into the cache
            // found in memory. Without it the previous cache is simply replaced, which is why
            // setCurrentFile saves it first.
            if (mergePrevious) {
                if (currentCache != null && newCache != currentCache) {
                    newCache.merge(currentCache);
                }
            }

            currentCache = newCache;
        }
        // currentFileName is set in both branches, and only after the cache has been chosen. The
        // LOADED handler accepts a file only when it equals currentFileName, which holds by the
        // time the loader reports back.
        currentFileName = fileName;
    }

    /**
     * Get the cache loaded for a file, if there is one
     *
     * @param filename The file we want to get the cache map object for
     */
    static public AudioCacheMap getCache(String filename)
    {
        // A null or empty name, or a map that has never been created, gives null.
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(filename);
        }
        return cache;
    }

    /**
     * Link a cache with a file, or unlink the file's cache
     *
     * @param filename The file the cache belongs to
     * @param cache The cache object to link with the file or null to remove it
     */
    static public void registerCache(String filename, AudioCacheMap cache){
        // cacheMaps is static, so it is shared by all instances of this service and outlives any
        // one of them. ConcurrentHashMap rejects null values, so a null cache means the entry is
        // removed instead.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                }
                else {
                    // try to remove any cache associated with the file name
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Name of the SharedPreferences file. Not-found flags are stored in it under "notfound_" plus
     * the file name, e.g. "notfound_a.cache".
     */
    private static String PREFS_NAME = "AudioCacheService";

    /*
     * Check if we tried to load the file before and it wasn't there
     *
     * @param context the context
     * @param filename The file to check for
     */
    static private boolean isNotFound(Context context, String filename)
    {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (preferences != null) {
                // A file that was never marked reads as false.
                result = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /*
     * Mark that the file was not found in storage
     *
     * @param context the context
     * @param filename The file that was not found
     */
    static private void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply() writes asynchronously. Nothing in this class clears the flag, so a
                    // marked file stays skipped by mergeAndDelete.
                    editor.apply();
                }
            }
        }
    }

    /*
     * Save the local cache to file storage
     *
     * @param fileName The name of the file we are saving
     */
    private void saveCacheFile(String fileName) {
        saveCache(fileName, currentCache);
    }

    /*
    * Save the cache to file storage
    *
    * @param fileName The name of the file we are saving
    * @param cache The cache we are saving
    */
    private void saveCache(String fileName, AudioCacheMap cache) {
        // only start a save if this file is not already being saved
        if (fileName != null && fileName.length() > 0 && cache != null) {
            // A second save of the same file while one is running is dropped. Saving a different
            // file replaces savingFileName, so the earlier file's SAVED, CANCELLED and ERROR
            // broadcasts no longer match and are ignored.
            if (!(fileName.equals(savingFileName))) {
                // start saving the new cache file
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // The cache is placed in cacheMaps under this name before the saver service is
                // started.
                registerCache(fileName, cache);
                saveIntent.putExtra("com.mivorio.dev625086.app610955.extra.FILENAME", fileName);
                savingFileName = fileName;
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /*
     * Flush the cache to save it when we switch to another cache
     */
    private void flushCurrentCache() {
        // update the cache of the file we are currently editing
        registerCache(currentFileName, currentCache);

        // start saving the current cache
        saveCacheFile(currentFileName);
    }

    /*
     * Get the notification builder so we can update it, the same one is always used
     *
     * @return The notification builder to use for updating
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is reused so every progress update changes the same notification. Its
        // channel id "audio_cache" must match the channel created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The system calls this method to stop a service.
     */
    @Override
    public void onDestroy() {
        // no longer interested in listening for broadcasts from the downloader
        if (downloaderReceiver != null) {
            // Receivers are unregistered before saveIfChanged() below, so this instance does not
            // handle the result broadcasts of that last save.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // no longer interested in listening for broadcasts from the saver
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        // no longer interested in listening for broadcasts from the loader
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        // no longer interested in listening for broadcasts from the updater
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save the cache if it has changed
        saveIfChanged();

        // remove the listeners from the cache
        if (currentCache != null) {
            // The cache can still be referenced from the static cacheMaps after this service is
            // gone. Clearing its listeners stops it calling into the destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        // From here the public accessors take their no-cache paths and return false, "" or an
        // empty item.
        currentCache = null;

        super.onDestroy();
    }

    /**
     * This method is called when the OS is running low on memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Called when the task that is using the service is removed from application memory
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Called when all clients have unbound from the service
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // allow rebinding to the existing service
        return true;
    }

    /**
     * Count a download and show the foreground notification
     *
     * @param notification the notification that will be displayed to the user
     */
    private void startForegroundNotification(Notification notification){
        // One increment per call. The receivers decrement once for each counted download that
        // finishes, is cancelled or fails. The notification id is the same one the progress
        // updates use.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void broadcastAlreadyInCache(String url, String audioFilePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev625086.app610955.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev625086.app610955.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev625086.app610955.extra.TO_PATH", audioFilePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a download has started
     *
     * @param url The url of the file
     * @param path The local path the file is downloaded to
     */
    private void broadcastDownloading(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev625086.app610955.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev625086.app610955.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev625086.app610955.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a cache file has been saved
     *
     * @param filename The name of the file we have saved the cache to
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev625086.app610955.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev625086.app610955.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a cache file has been loaded
     *
     * @param filename The name of the file we have loaded the cache for
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev625086.app610955.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev625086.app610955.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that loading or saving a cache file was cancelled
     *
     * @param filename The name of the cache file
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev625086.app610955.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev625086.app610955.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a downloaded file has been deleted
     *
     * @param url The url of the file
     * @param path The local path of the file that has been deleted
     */
    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev625086.app610955.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev625086.app610955.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev625086.app610955.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a file has been downloaded
     *
     * @param url The url of the file
     * @param path The local path of the downloaded file
     */
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev625086.app610955.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev625086.app610955.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev625086.app610955.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an error without a message
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev625086.app610955.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev625086.app610955.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an error with a message
     *
     * @param url The url of the file the error is about
     * @param errorMessage The error message
     */
    final void broadcastErrorMessage(String url, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev625086.app610955.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev625086.app610955.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev625086.app610955.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*
     * broadcast receiver that listens for broadcasts sent from other objects within this app (on the same device)
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // the updater stored a downloaded item in another cache file
            if ("com.mivorio.dev625086.app610955.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.PATH");

                    // check if we need to autoplay the file
                    if (intent.getBooleanExtra("com.mivorio.dev625086.app610955.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev625086.app610955.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // broken pending intent, will ignore
                            }
                        }
                    }

                    // Only a pending key releases the download count; otherwise the result is just
                    // forwarded to listeners.
                    if (isPending(key))
                    {
                        // this download was counted as active
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // broadcast on to listeners
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();

                            // remove the notification
                            stopForeground(true);
                        }
                    }
                    else {
                        // broadcast on to listeners
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.mivorio.dev625086.app610955.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.KEY");

                // this download was waiting to update the cache, so after it couldn't update the cache, we're done
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();

                        // remove the notification
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev625086.app610955.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.KEY");

                // this download was waiting to update the cache, so after it couldn't update the cache, we're done
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();

                        // remove the notification
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private void addPendingDownload(String key) {
        // pendingDownloads is null whenever it would be empty. Every removal site sets it back to
        // null after the last key.
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        boolean result = false;
        // A null set or a null key reports not pending.
        if (pendingDownloads != null && key != null) {
            result = pendingDownloads.contains(key);
        }
        return result;
    }

    public final void mergeAndDelete(String fileName) {
        // fileName must not be null. Files marked not found and the current file are skipped. The
        // loader's answer comes back as a LOADED, FILE_NOT_FOUND or ERROR broadcast with
        // MERGE_AND_DELETE set, and is handled in AudioCacheLoaderReceiver.
        if (fileName.length() > 0 && !AudioCacheService.isNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev625086.app610955.extra.FILENAME", fileName);
            loadIntent.putExtra("com.mivorio.dev625086.app610955.extra.MERGE_AND_DELETE", true);
            startService(loadIntent);
        }
    }

    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            // Saves under currentFileName. With no current file name, saveCache does nothing and
            // the changes stay pending.
            saveCache(currentFileName, currentCache);
        }
    }

    /**
     * Both times start at 0, so nothing counts as changed until a status change, load or merge
     * sets lastChangeTime. For example, a change at 5000 and a save at 4000 give true.
     */
    private boolean hasChangesSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    private StatusListener internalStatusListener = new StatusListener() {
        // Any status change marks the cache as changed so the next saveIfChanged() writes it.
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            // force a save sometime in the future when something interesting has happened to the cache
            lastChangeTime = System.currentTimeMillis();

            // broadcast to anybody that might be listening
            broadcastStatusChange(key, state);

            // pass on to a listener that might be set on the service
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Broadcast that the status of an item changed
     *
     * @param url The url of the item whose status changed
     * @param status The new status of the item
     */
    private void broadcastStatusChange(String url, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev625086.app610955.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, e.g. "DOWNLOADING".
        intent.putExtra("com.mivorio.dev625086.app610955.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev625086.app610955.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }
}

/*
 * Downloads one URI per queued intent to a file or directory on the service's worker thread, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the
 * request's own extras. onHandleIntent reads the request and calls downloadFile, which holds a
 * Wi-Fi lock while it hands a DownloadListener to FileFetcher.fetch. A CANCEL intent is acted on
 * in onStartCommand on the main thread: when it matches the download in progress, it sets the
 * cancelled flags on both the service and the listener. The listener then returns that flag to the
 * fetcher from onProgress. fromUri, timestamp, listener and the flags are shared between the two
 * threads, which is why they are volatile.
 */
package com.mivorio.dev625086.app610955;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Set by onDestroy or by a matching cancel, and never cleared; onHandleIntent checks it after
	 * downloadFile so that it reports CANCELLED rather than DOWNLOADED.
	 */
	private volatile boolean cancelled;
	/**
	 * Written by the worker thread for each request and read by onStartCommand, which uses it to
	 * decide whether a cancel targets the current download.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for each fetch; the main thread sets its cancelled flag while the worker thread
	 * reads it.
	 */
	volatile DownloadListener listener;

	final class DownloadListener implements FileFetcher.TransferListener {
		private long totalBytes;
		private String fromUri;
		private Intent originalIntent;
		volatile boolean cancelled;

		DownloadListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getChunkSize() {
			// The chunk is 5% of the total or 2 MiB, whichever is larger: a 100 MiB file gives 5
			// MiB chunks, and a 10 MiB file gives 2 MiB, since 0.5 MiB is less. Before
			// setTotalBytes is called, totalBytes is 0, so the result is 2 MiB.
			return Math.max((int) (totalBytes * .05), 1024 * 1024 * 2);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// Once cancelled, no more PROGRESS broadcasts are sent, and the true value returned
			// carries the cancel to the caller.
			if (!cancelled) broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file, the existing file when overwrite is false, or null when an argument
	 * is null or the fetch throws IOException. It throws IllegalArgumentException when no filename
	 * can be guessed for a directory target.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		File downloaded = null;
		if (fromUri != null && toPath != null) {
			File toFile = new File(toPath);
			if (toFile.isDirectory()) {
				// Builds the filename from the URI alone, because no content disposition or MIME
				// type is passed.
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				toFile = new File(toFile, filename);
			}

			// An existing file is returned untouched, with no DOWNLOADING broadcast, and the
			// caller still reports it as DOWNLOADED.
			if (!overwrite && toFile.exists()) {
				downloaded = toFile;
			} else {
				WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
						.createWifiLock(WifiManager.WIFI_MODE_FULL, "Appbuilder-FileDownloader");
				if (wifiLock != null) {
					// With reference counting off, the single release in finally undoes the
					// acquire, however many times the lock was acquired.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					}
					catch (UnsupportedOperationException uoe) {
						uoe.printStackTrace();
					}
				}
				try {
					broadcastDownloading(fromUri, toFile.getAbsolutePath(), originalIntent);
					// The listener gets a copy of the request intent, which its PROGRESS
					// broadcasts draw their extras from.
					listener = new DownloadListener(fromUri, new Intent(originalIntent));
					FileFetcher.fetch(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);
					// This line is reached only when fetch returned normally. onHandleIntent still
					// checks cancelled before it reports success.
					downloaded = toFile;
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
					broadcastError(fromUri, ioe.getMessage(), originalIntent);
				}
				finally {
					// Releases the lock on success and on IOException alike.
					if (wifiLock != null && wifiLock.isHeld()) {
						wifiLock.release();
					}
				}
			}
		}
		return downloaded;
	}

	/**
	 * Like the other broadcast helpers, it copies the request's extras first and then adds its own
	 * keys, so those keys override request extras of the same name.
	 */
	private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev625086.app610955.FileDownloader.broadcast.DOWNLOADING");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) broadcastIntent.putExtras(originalIntent.getExtras());
		broadcastIntent.putExtra("com.mivorio.dev625086.app610955.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev625086.app610955.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev625086.app610955.FileDownloader.broadcast.PROGRESS");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) broadcastIntent.putExtras(originalIntent.getExtras());
		broadcastIntent.putExtra("com.mivorio.dev625086.app610955.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev625086.app610955.extra.PROGRESS_BYTES", progressBytes);
		broadcastIntent.putExtra("com.mivorio.dev625086.app610955.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev625086.app610955.FileDownloader.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) broadcastIntent.putExtras(originalIntent.getExtras());
		broadcastIntent.putExtra("com.mivorio.dev625086.app610955.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev625086.app610955.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev625086.app610955.FileDownloader.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) broadcastIntent.putExtras(originalIntent);
		broadcastIntent.putExtra("com.mivorio.dev625086.app610955.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev625086.app610955.FileDownloader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) broadcastIntent.putExtras(originalIntent.getExtras());
		broadcastIntent.putExtra("com.mivorio.dev625086.app610955.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev625086.app610955.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper depends on this being set, so nothing may broadcast before
		// onCreate has run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marking both flags makes a running download's onProgress return true, and makes
		// onHandleIntent report CANCELLED when downloadFile returns.
		cancelled = true;
		if (listener != null) listener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand; it is no download request.
		if ("com.mivorio.dev625086.app610955.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
		fromUri = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev625086.app610955.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev625086.app610955.extra.UNACCEPTABLE_MIME_TYPES");
		// When the request does not say, an existing file is overwritten.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev625086.app610955.extra.OVERWRITE", true);

		// A request without a source or a target is reported as ERROR and nothing is fetched.
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		} else {
			File downloaded = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// A cancel takes precedence over a result. A null result that was not cancelled has
			// already been broadcast as ERROR in downloadFile.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
			} else if (downloaded != null) {
				broadcastDownloaded(fromUri, downloaded.getAbsolutePath(), intent);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev625086.app610955.FileDownloader.action.CANCEL")) {
				String otherFromUri = intent.getStringExtra("com.mivorio.dev625086.app610955.extra.FROM_URI");
				long otherTimestamp = intent.getLongExtra("com.mivorio.dev625086.app610955.extra.TIMESTAMP", 0);
				// a cancel request older than the current download is ignored
				boolean process = !(otherTimestamp != 0 && timestamp != 0 && otherTimestamp < timestamp);
				// A cancel with no URI stops whatever is running, and an empty URI never matches.
				// Otherwise the URI must equal the current one and the timestamp check must pass.
				// For example, with a current timestamp of 2000, a cancel stamped 1500 is ignored,
				// while one stamped 0 or 2500 is honoured.
				if (otherFromUri == null || ((otherFromUri.length() > 0 && otherFromUri.equals(this.fromUri)) && process)) {
					cancelled = true;
					if (listener != null) listener.cancelled = true;
					// The broadcast names this.fromUri, the download being stopped, not the URI in
					// the cancel. stopSelf then leads to onDestroy.
					broadcastCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}
		// Every intent, a CANCEL included, is still handed to the superclass and queued for
		// onHandleIntent, which skips cancels.
		return super.onStartCommand(intent, flags, startId);
	}
}

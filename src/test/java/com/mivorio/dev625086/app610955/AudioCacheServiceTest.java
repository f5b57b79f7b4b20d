/*
 * Robolectric tests of AudioCacheService together with the IntentServices it starts, plus direct
 * tests of FileFetcher and AudioCacheMap, against a StubServer that serves the tones, a 404 and an
 * HTML page. AsyncTasks run inline. runStarted() takes each pending service start from the shadow
 * application and runs the four known helper services through onHandleIntent on the test thread,
 * keeping any other start in otherStarts. ERROR broadcasts are collected through
 * LocalBroadcastManager. Intents are built from action and extra strings under the prefix P.
 * tearDown calls registerCache with null for each file name the tests use, so nothing registered
 * under a name carries into the next test.
 */
package com.mivorio.dev625086.app610955;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev625086.app610955.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The audio cache as the screens use it: AudioCacheService with the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix for actions and extras, e.g. P + "AudioCache.action.DOWNLOAD".
	 */
	private static final String P = "com.mivorio.dev625086.app610955.";
	private static final String HOST = "http://localhost:" + StubServer.PORT + "/";
	private static final String SHARED = "audio_cache.dat";
	/**
	 * A screen's own cache file; one test merges it into SHARED.
	 */
	private static final String OWN = "Audio177556_cache.dat";

	private Application app;
	private StubServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	/**
	 * ERROR broadcasts in arrival order; the last one belongs to the latest case.
	 */
	private final List<Intent> errors = new ArrayList<>();
	/**
	 * Starts that runStarted() does not run, such as the PLAY intent fired by autoplay.
	 */
	private final List<Intent> otherStarts = new ArrayList<>();
	private final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			errors.add(intent);
		}
	};

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		server = StubServer.start();
		// Runs every AsyncTask on the calling thread at once, so its result is ready when the
		// looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(errorReceiver, filter);
		startService();
	}

	@After
	public void tearDown() {
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(errorReceiver);
		for (String name : new String[] {SHARED, OWN, "Audio177566_cache.dat"}) AudioCacheService.registerCache(name, null);
		server.stop();
	}

	/** Starts the service and chooses the shared cache file, as a screen's connection does. */
	private void startService() {
		// Only created and never started; the tests call onStartCommand themselves through send().
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		service.setCurrentFile(SHARED);
		runStarted();
	}

	/** Runs the services started so far, as Android hands them on, and delivers their broadcasts. */
	private void runStarted() {
		ShadowLooper.idleMainLooper();
		// After each handled start, the main looper is idled so that the service's broadcasts
		// arrive and any start it triggers is queued; the loop ends when no start is left. Calling
		// onHandleIntent directly runs the work synchronously instead of on the service's worker
		// thread.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
			String name = i.getComponent().getClassName();
			if (name.equals(FileDownloader.class.getName())) {
				Robolectric.buildIntentService(FileDownloader.class, i).create().get().onHandleIntent(i);
			} else if (name.equals(AudioCacheLoader.class.getName())) {
				Robolectric.buildIntentService(AudioCacheLoader.class, i).create().get().onHandleIntent(i);
			} else if (name.equals(AudioCacheSaver.class.getName())) {
				Robolectric.buildIntentService(AudioCacheSaver.class, i).create().get().onHandleIntent(i);
			} else if (name.equals(AudioCacheUpdater.class.getName())) {
				Robolectric.buildIntentService(AudioCacheUpdater.class, i).create().get().onHandleIntent(i);
			} else {
				otherStarts.add(i);
			}
		}
	}

	private void send(Intent intent) {
		// Every call uses start id 1.
		service.onStartCommand(intent, 0, 1);
	}

	private static Intent download(String url) {
		return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url);
	}

	@Test
	public void downloadLandsInTheCacheIsSavedAndAutoplays() throws IOException {
		String url = HOST + "tone-a.wav";
		Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
		// Autoplay sends a PendingIntent for AudioService. runStarted() does not run that service,
		// so its start lands in otherStarts.
		send(download(url).putExtra(P + "extra.AUTOPLAY", true)
				.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0)));
		runStarted();

		CacheItem item = service.getItem(url);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertTrue(item.path.startsWith(service.getCacheDirectory()));
		// 4044 bytes is the length of tone-a.wav as the server serves it; the full fetch in
		// fetchReplacesTheTargetOnlyWhenComplete expects the same length.
		assertEquals(4044, new File(item.path).length());
		assertTrue(AudioCacheMap.load(app, SHARED).isDownloaded(url));
		assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void notFoundOrWebPageEndsInErrorWithoutFile() {
		// Each case pairs a URL with text the error message must contain: the 404 status, or the
		// rejected text/html content type.
		String[][] cases = {{HOST + "missing.wav", "404"}, {HOST + "not-audio.html", "text/html"}};
		for (String[] c : cases) {
			send(download(c[0]));
			runStarted();
			assertEquals(CacheState.ERROR, service.getItem(c[0]).state);
			// Neither the final file nor its ".part" temporary may remain after the failure.
			String path = service.getItemPath(c[0]);
			assertFalse(new File(path).exists() || new File(path + ".part").exists());
			Intent error = errors.get(errors.size() - 1);
			assertEquals(c[0], error.getStringExtra(P + "extra.FILE"));
			assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(c[1]));
		}
	}

	@Test
	public void cancelledDownloadEndsCancelledWithoutFile() throws Exception {
		// The long tone gives the cancel time to arrive mid-transfer. The downloader runs through
		// onStartCommand, so its own worker thread carries the transfer.
		String url = HOST + "tone-long.wav";
		send(download(url));
		// The downloader's own worker thread runs the transfer and then the cancel request, in order.
		Intent request = shadowOf(app).getNextStartedService();
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
		downloader.onStartCommand(request, 0, 1);
		File part = new File(service.getItemPath(url) + ".part");
		// Polls for up to 1000 × 5 ms, about 5 s, until the ".part" file shows that the transfer
		// has begun.
		for (int i = 0; i < 1000 && !part.exists(); i++) Thread.sleep(5);
		service.cancelDownload(url);
		// The cancel request is handed over as the downloader's second start, so it queues behind
		// the transfer.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// The worker looper is found by its thread name and idled, so the queued cancel is
		// handled.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper.getThread().getName().equals("IntentService[FileDownloader]")) shadowOf(looper).idle();
		}
		runStarted();

		assertEquals(CacheState.CANCELLED, service.getItem(url).state);
		assertFalse(part.exists() || new File(service.getItemPath(url)).exists());
	}

	@Test
	public void cancelAllWithNoExtrasStopsTheDownloader() {
		Intent cancelAll = new Intent(P + "FileDownloader.action.CANCEL");
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, cancelAll).create().get();
		downloader.onStartCommand(cancelAll, 0, 1);
		assertTrue(shadowOf(downloader).isStoppedBySelf());
	}

	@Test
	public void deleteRemovesTheCachedFile() {
		String url = HOST + "tone-b.wav";
		send(download(url));
		runStarted();
		String path = service.getItemPath(url);
		assertTrue(new File(path).exists());

		send(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url));
		runStarted();
		assertFalse(new File(path).exists());
		assertFalse(service.isDownloaded(url));
		// Deleting returns the item to READY rather than removing it from the cache.
		assertEquals(CacheState.READY, service.getItem(url).state);
	}

	@Test
	public void deleteFinishedAfterTheServiceEndedIsSeenByTheNextRun() {
		String url = HOST + "tone-b.wav";
		send(download(url));
		runStarted();
		// Only the first follow-up start is queued here. startService() runs it through
		// runStarted() after the new service exists, and the new service must still see the item
		// as not downloaded.
		send(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url));
		// the delete reports back only after this service has ended
		controller.destroy();
		startService();
		assertFalse(service.isDownloaded(url));
	}

	@Test
	public void savedCacheIsLoadedByTheNextRunAndScreenFileMergedIn() throws IOException {
		String shared = HOST + "tone-a.wav";
		String own = HOST + "tone-c.wav";
		// Marks the item in memory only; the SAVE_CACHE that follows writes it to SHARED.
		service.setItemFlag(shared, true);
		send(new Intent(P + "AudioCache.action.SAVE_CACHE"));
		runStarted();
		// Built with no callback as its second argument; the other cache test passes one that
		// records each deletion.
		AudioCacheMap screenCache = new AudioCacheMap(8, null);
		screenCache.setDownloaded(own, true);
		screenCache.save(app, OWN);

		// the next run: a new service, nothing in memory
		controller.destroy();
		// Cleared along with the destroyed service, so the new run must read SHARED from disk.
		AudioCacheService.registerCache(SHARED, null);
		startService();
		assertTrue(service.isDownloaded(shared));
		// The file's item is added to what is already in memory, and the file is deleted
		// afterwards.
		service.mergeAndDelete(OWN);
		runStarted();
		assertTrue(service.isDownloaded(shared));
		assertTrue(service.isDownloaded(own));
		assertFalse(app.getFileStreamPath(OWN).exists());
	}

	@Test
	public void withoutNetworkADownloadIsRefused() {
		// With no active network, the download must start no service, leave the item in state NONE
		// and post no foreground notification.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		String url = HOST + "tone-a.wav";
		send(download(url));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(CacheState.NONE, service.getItem(url).state);
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void saveCacheOnlyIfChangedAndLoadCache() throws IOException {
		String url = HOST + "tone-a.wav";
		// With ONLY_IF_CHANGED, an unchanged cache writes no file; after setItemFlag, the same
		// intent writes one.
		Intent saveIfChanged = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true);
		send(saveIfChanged);
		runStarted();
		assertFalse(app.getFileStreamPath(SHARED).exists());
		service.setItemFlag(url, true);
		send(saveIfChanged);
		runStarted();
		assertTrue(AudioCacheMap.load(app, SHARED).isDownloaded(url));

		// the file gains an item written elsewhere; LOAD_CACHE reads it and keeps what is in memory
		String other = HOST + "tone-b.wav";
		AudioCacheMap file = AudioCacheMap.load(app, SHARED);
		file.setDownloaded(other, true);
		file.save(app, SHARED);
		send(new Intent(P + "AudioCache.action.LOAD_CACHE"));
		runStarted();
		assertTrue(service.isDownloaded(other));
		assertTrue(service.isDownloaded(url));
	}

	@Test
	public void downloadFinishedAfterAFileSwitchIsRecordedInItsOwnFile() throws IOException {
		String url = HOST + "tone-c.wav";
		send(download(url));
		// The current file is switched while the download is still queued. The finished download
		// is recorded in SHARED, where it began, and the service, now on the other file, no longer
		// holds the item.
		service.setCurrentFile("Audio177566_cache.dat");
		runStarted();

		AudioCacheMap saved = AudioCacheMap.load(app, SHARED);
		assertTrue(saved.isDownloaded(url));
		assertEquals(CacheState.DOWNLOADED, saved.getStatus(url));
		assertTrue(new File(saved.getPath(url)).exists());
		assertFalse(service.containsItem(url));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void fetchReplacesTheTargetOnlyWhenComplete() throws IOException {
		File target = new File(app.getFilesDir(), "tone.wav");
		try (FileWriter writer = new FileWriter(target)) {
			writer.write("old");
		}
		// Chunk size 1 with onProgress returning true stops the transfer at the first chunk. The
		// target keeps "old" and no ".part" remains, as it also does after the 404.
		FileFetcher.TransferListener stopAtOnce = new FileFetcher.TransferListener() {
			public int getChunkSize() {
				return 1;
			}

			public boolean onProgress(long progressBytes) {
				return true;
			}

			public void setTotalBytes(long totalBytes) {
			}
		};
		FileFetcher.fetch(HOST + "tone-a.wav", target, "audio/*", null, stopAtOnce);
		assertThrows(IOException.class, () -> FileFetcher.fetch(HOST + "missing.wav", target, null, null, null));
		assertEquals("old", new String(Files.readAllBytes(target.toPath())));
		assertFalse(new File(target + ".part").exists());
		FileFetcher.fetch(HOST + "tone-a.wav", target, null, null, null);
		assertEquals(4044, target.length());
	}

	@Test
	public void mergeTakesTheNewerItemAndDeletesFilesNoLongerUsed() throws IOException {
		File replaced = new File(app.getFilesDir(), "replaced.wav");
		File kept = new File(app.getFilesDir(), "kept.wav");
		assertTrue(replaced.createNewFile() && kept.createNewFile());
		List<String> deleted = new ArrayList<>();
		// The callback records the URL, the old path and the success flag for each file the merge
		// deletes.
		AudioCacheMap cache = new AudioCacheMap(8, (url, path, ok) -> deleted.add(url + " " + path + " " + ok));
		cache.setPath("a", replaced.getPath());
		cache.setDownloaded("a", true);
		cache.setPath("b", kept.getPath());
		AudioCacheMap newer = new AudioCacheMap(8, null);
		newer.setPath("a", "/elsewhere/a.wav");
		newer.setPath("b", kept.getPath());
		newer.setStatus("c", CacheState.QUEUED);

		// For "a" the newer path wins, the downloaded flag follows newer, and the replaced file is
		// deleted. "b" has the same path in both, so its file stays. "c" exists only in newer and
		// is added with QUEUED.
		cache.merge(newer);
		assertEquals("/elsewhere/a.wav", cache.getPath("a"));
		assertFalse(cache.isDownloaded("a"));
		assertEquals(CacheState.QUEUED, cache.getStatus("c"));
		assertTrue(kept.exists());
		assertFalse(replaced.exists());
		assertEquals(List.of("a " + replaced.getPath() + " true"), deleted);
	}
}

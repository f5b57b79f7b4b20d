/*
 * Runs the track-info tasks the way the screens use them. run executes a task, waits up to ten
 * seconds for its background work, then idles the main looper so the callback lands in heard.
 * Every callback appends to that one list, so the assertions check what was reported and in what
 * order. Infos are stored as objects and station errors as "uri code" strings. The station tests
 * need live endpoints: StubServer's /stream, a throwaway HttpServer and a port that nothing
 * listens on. The tag test seeds ShadowMediaMetadataRetriever with keys for the exact data sources
 * the tasks open.
 */
package com.mivorio.dev625086.app610955;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The track-info fetches as the screens run them: executed, then their callbacks on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private static final String HOST = "http://localhost:" + StubServer.PORT + "/";
	/** What the callbacks heard, in order: infos, and "uri code" for each station error. */
	private final List<Object> heard = new ArrayList<Object>();
	/**
	 * Method reference, so a null info is recorded too, which the remote-file case relies on.
	 */
	private final InfoCallback tags = heard::add;
	private final StationInfoTask.LoadCallback station = new StationInfoTask.LoadCallback() {
		@Override
		public void onLoaded(ShoutcastInfo info) {
			heard.add(info);
		}

		@Override
		public void onError(String message, int code) {
			heard.add(message + " " + code);
		}
	};

	@SafeVarargs
	private final <P> void run(TrackInfoTask<P, ?> task, P... params) throws Exception {
		// get blocks until the background work is done; callbacks delivered to the main thread
		// only run once the looper is idled.
		task.execute(params).get(10, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void stationInfoOfAStreamCountsItsListeners() throws Exception {
		StubServer server = StubServer.start();
		try {
			run(new StationInfoTask(station), HOST + "stream");
			// Reading one byte makes sure the server has accepted and counted this listener before
			// the second fetch.
			InputStream listener = new URL(HOST + "stream").openStream();
			listener.read();
			run(new StationInfoTask(station), HOST + "stream");
			listener.close();
		} finally {
			server.stop();
		}
		assertEquals(2, heard.size());
		ShoutcastInfo before = (ShoutcastInfo) heard.get(0), after = (ShoutcastInfo) heard.get(1);
		// The title is the looped file's name without extension, followed by the online flag, the
		// bitrate and the listener limit from the server's settings.
		assertEquals("tone-a 1 64 32", after.getCurrentSong() + " " + after.online + " " + after.bitrate + " " + after.maxListeners);
		// Compared with the first reading rather than a fixed count, so only the one listener
		// opened between the fetches matters.
		assertEquals(before.currentListeners + 1, after.currentListeners);
		// Every connection comes from the loopback address, so the server sees one distinct
		// client.
		assertEquals(1, after.uniqueListeners);
		assertEquals(after.currentListeners, after.peakListeners);
	}

	@Test
	public void stationErrorsComeBeforeTheEmptyInfo() throws Exception {
		// Binding to port 0 gets a free port; closing it leaves nothing listening there, so the
		// fetch is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String down = "http://localhost:" + closed.getLocalPort() + "/stream";
		closed.close();
		run(new StationInfoTask(station), down);

		HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// First reply is a page with no status line; the second carries one whose title itself
		// contains a comma.
		String[] replies = {"<html><body>It works!</body></html>", "<html><head><meta content=\"no-cache\"></head><body>3,1,5,32,2,128,Artist, Title</body></html>"};
		// A one-element array lets the handler lambda advance the reply index.
		int[] next = {0};
		other.createContext("/", exchange -> {
			byte[] body = replies[next[0]++].getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		other.start();
		String notShoutcast = "http://localhost:" + other.getAddress().getPort() + "/live";
		try {
			run(new StationInfoTask(station), notShoutcast);
			run(new StationInfoTask(station), notShoutcast);
		} finally {
			other.stop(0);
		}
		// Each failure reports the error first and then the shared empty info, which assertSame
		// shows is one instance.
		assertEquals(down + " -1", heard.get(0));
		assertSame(ShoutcastInfo.empty(), heard.get(1));
		assertEquals(notShoutcast + " -3", heard.get(2));
		assertSame(ShoutcastInfo.empty(), heard.get(3));
		ShoutcastInfo info = (ShoutcastInfo) heard.get(4);
		// Fields map as current 3, peak 5, unique 2, bitrate 128, and the title keeps its embedded
		// comma.
		assertEquals("Artist, Title 3 5 2 128", info.getCurrentSong() + " " + info.currentListeners + " " + info.peakListeners + " " + info.uniqueListeners + " " + info.bitrate);
	}

	@Test
	public void tagsOfAnAssetAndOfARemoteFile() throws Exception {
		AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio177556/tone-a.wav");
		// The metadata key must equal the data source AssetInfoTask opens: same descriptor, offset
		// and length.
		DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Asset artist");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Asset album");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "1999");
		// The remote file gets only a year, so artist and album come back null.
		ShadowMediaMetadataRetriever.addMetadata(HOST + "tone-b.wav", METADATA_KEY_YEAR, "2001");
		run(new AssetInfoTask(tags), fd);
		run(new RemoteInfoTask(tags), HOST + "tone-b.wav");
		run(new RemoteInfoTask(tags), HOST + "tone-c.wav");

		TrackInfo fromAsset = (TrackInfo) heard.get(0), remote = (TrackInfo) heard.get(1);
		assertEquals("Asset artist Asset album 1999", fromAsset.artist + " " + fromAsset.album + " " + fromAsset.year);
		assertEquals("null null 2001", remote.artist + " " + remote.album + " " + remote.year);
		// No metadata was registered for tone-c.wav, and its callback receives null instead of an
		// info.
		assertNull(heard.get(2));
	}
}

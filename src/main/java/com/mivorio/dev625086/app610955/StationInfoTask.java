package com.mivorio.dev625086.app610955;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's station status from its server's SHOUTcast status page (7.html): seven
 * comma-separated values, current listeners, stream status, peak, maximum and unique listeners,
 * bitrate and song title. On failure the callback hears onError(streamUri, code), with -1 for an
 * I/O or HTTP failure and -3 for a reply that is not a status line, then onLoaded(empty()).
 */
public class StationInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
	/** Receives the station status on the main thread. */
	public interface LoadCallback {
		void onLoaded(ShoutcastInfo info);

		void onError(String message, int code);
	}

	private final LoadCallback cb;
	private String streamUri;
	private int errorCode;

	public StationInfoTask(LoadCallback cb) {
		this.cb = cb;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... uris) {
		streamUri = uris[0];
		String body;
		try {
			URL stream = new URL(streamUri);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			try {
				// Without a browser's User-Agent a SHOUTcast server sends the stream instead of the page.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				if (connection.getResponseCode() / 100 != 2) throw new IOException("HTTP " + connection.getResponseCode());
				// A status page is short: what is longer is no status line.
				char[] buffer = new char[4096];
				int length = 0;
				try (Reader in = new InputStreamReader(connection.getInputStream(), "ISO-8859-1")) {
					for (int count; length < buffer.length && (count = in.read(buffer, length, buffer.length - length)) != -1; ) length += count;
				}
				body = new String(buffer, 0, length);
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			errorCode = -1;
			return null;
		}
		String[] values = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (values.length == 7) {
			try {
				ShoutcastInfo info = new ShoutcastInfo(values[6].trim());
				info.currentListeners = Integer.parseInt(values[0].trim());
				info.online = Integer.parseInt(values[1].trim());
				info.peakListeners = Integer.parseInt(values[2].trim());
				info.maxListeners = Integer.parseInt(values[3].trim());
				info.uniqueListeners = Integer.parseInt(values[4].trim());
				info.bitrate = Integer.parseInt(values[5].trim());
				return info;
			} catch (NumberFormatException e) {
				// not a status line
			}
		}
		errorCode = -3;
		return null;
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (info == null) {
			cb.onError(streamUri, errorCode);
			info = ShoutcastInfo.empty();
		}
		cb.onLoaded(info);
	}
}

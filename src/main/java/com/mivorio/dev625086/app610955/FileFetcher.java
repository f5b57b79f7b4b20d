package com.mivorio.dev625086.app610955;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP. The body is written to the file's name plus ".part" and
 * renamed when complete, so the target file only ever exists whole.
 */
public final class FileFetcher {
	/** Follows a transfer; onProgress is called after every chunk and returns true to stop it. */
	public interface TransferListener {
		int getChunkSize();

		boolean onProgress(long progressBytes);

		void setTotalBytes(long totalBytes);
	}

	private FileFetcher() {
	}

	/**
	 * Fetches fromUri into toFile. Throws an IOException on a response other than 2xx, or when the
	 * response's content type is one of unacceptableMimeTypes. A transfer the listener stops leaves
	 * no file and returns normally.
	 */
	public static void fetch(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, TransferListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException(fromUri + ": HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			if (type != null && unacceptableMimeTypes != null) {
				String mimeType = type.split(";")[0].trim();
				for (String unacceptable : unacceptableMimeTypes) {
					if (mimeType.equalsIgnoreCase(unacceptable)) throw new IOException(fromUri + ": unacceptable content type " + mimeType);
				}
			}
			if (listener != null) listener.setTotalBytes(Math.max(connection.getContentLength(), 0));

			File partFile = new File(toFile.getPath() + ".part");
			boolean stopped = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
				byte[] buffer = new byte[16 * 1024];
				long bytes = 0;
				long nextProgress = listener != null ? listener.getChunkSize() : Long.MAX_VALUE;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					bytes += count;
					if (bytes >= nextProgress) {
						nextProgress = bytes + listener.getChunkSize();
						if (listener.onProgress(bytes)) {
							stopped = true;
							break;
						}
					}
				}
			} catch (IOException e) {
				partFile.delete();
				throw e;
			}
			if (stopped) {
				partFile.delete();
			} else if (!partFile.renameTo(toFile)) {
				partFile.delete();
				throw new IOException("Unable to rename " + partFile + " to " + toFile);
			}
		} finally {
			connection.disconnect();
		}
	}
}

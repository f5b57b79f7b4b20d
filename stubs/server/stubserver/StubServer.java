package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote host that the app's playlists name: a small HTTP server on the loopback
 * address that serves the files of stubs/files with their content types and answers 404 for
 * anything it doesn't have. Like a real host its bandwidth is limited, so a long file (tone-long.wav)
 * takes a while to arrive.
 *
 * It is also a live stream server in the way of SHOUTcast v1: /stream sends STREAM_FILE in a loop at
 * the stream's bitrate, and /7.html is the status line of that stream, computed from the server's
 * state (open stream connections now, their peak, their distinct client addresses, the maximum and
 * the bitrate of its settings, and the title of what it sends). As SHOUTcast does, it sends the
 * stream instead of the status page to a client whose User-Agent is no browser's (no "Mozilla").
 *
 * Start it from the project's root with: java stubs/server/stubserver/StubServer.java
 */
public final class StubServer {
	/** The one place the server's port is named; the app's data points at http://localhost:PORT/. */
	public static final int PORT = 8765;
	/** The host's bandwidth: every response is sent at most this fast. */
	static final int BYTES_PER_SECOND = 2 * 1024 * 1024;
	/** The live stream's settings: the file it loops, its bitrate in kbit/s and its listener limit. */
	static final String STREAM_FILE = "tone-a.wav";
	static final int STREAM_KBPS = 64;
	static final int MAX_LISTENERS = 32;

	private final HttpServer server;
	private final File root;
	private final ExecutorService workers = Executors.newCachedThreadPool();
	/** The client address of each open stream connection. */
	private final List<InetAddress> listeners = new ArrayList<>();
	private int peakListeners;

	private StubServer(File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/", this::serve);
		server.createContext("/stream", this::stream);
		server.createContext("/7.html", this::status);
		server.setExecutor(workers);
		server.start();
	}

	/** Starts the server on stubs/files of the working directory. */
	public static StubServer start() throws IOException {
		return new StubServer(new File("stubs/files"));
	}

	public void stop() {
		server.stop(0);
		workers.shutdownNow();
	}

	private void serve(HttpExchange exchange) throws IOException {
		File file = new File(root, exchange.getRequestURI().getPath());
		if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			for (int at = 0; at < body.length; at += 64 * 1024) {
				int length = Math.min(64 * 1024, body.length - at);
				out.write(body, at, length);
				out.flush();
				Thread.sleep(length * 1000L / BYTES_PER_SECOND);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void status(HttpExchange exchange) throws IOException {
		String agent = exchange.getRequestHeaders().getFirst("User-Agent");
		if (agent == null || !agent.contains("Mozilla")) {
			stream(exchange);
			return;
		}
		String line;
		synchronized (listeners) {
			line = listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + "," + new HashSet<>(listeners).size() + "," + STREAM_KBPS + ","
					+ STREAM_FILE.substring(0, STREAM_FILE.lastIndexOf('.'));
		}
		byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private void stream(HttpExchange exchange) throws IOException {
		byte[] audio = Files.readAllBytes(new File(root, STREAM_FILE).toPath());
		InetAddress client = exchange.getRemoteAddress().getAddress();
		synchronized (listeners) {
			if (listeners.size() >= MAX_LISTENERS) {
				exchange.sendResponseHeaders(503, -1);
				exchange.close();
				return;
			}
			listeners.add(client);
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		exchange.getResponseHeaders().set("Content-Type", contentType(STREAM_FILE));
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			// a quarter of a second at a time, for as long as the listener stays
			for (int at = 0; ; ) {
				int length = Math.min(STREAM_KBPS * 1000 / 8 / 4, audio.length - at);
				out.write(audio, at, length);
				out.flush();
				at = (at + length) % audio.length;
				Thread.sleep(length * 8L / STREAM_KBPS);
			}
		} catch (IOException e) {
			// the listener has gone
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			synchronized (listeners) {
				listeners.remove(client);
			}
		}
	}

	static String contentType(String name) {
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		switch (extension) {
			case "mp3":
				return "audio/mpeg";
			case "wav":
				return "audio/wav";
			case "ogg":
				return "audio/ogg";
			case "xml":
			case "rss":
				return "application/rss+xml";
			case "html":
				return "text/html";
			default:
				return "application/octet-stream";
		}
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Serving stubs/files on http://localhost:" + PORT + "/");
	}
}

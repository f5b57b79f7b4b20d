package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote host that the app's playlists name: a small HTTP server on the loopback
 * address that serves the files of stubs/files with their content types and answers 404 for
 * anything it doesn't have. Like a real host its bandwidth is limited, so a long file (tone-long.wav)
 * takes a while to arrive.
 *
 * Start it from the project's root with: java stubs/server/stubserver/StubServer.java
 */
public final class StubServer {
	/** The one place the server's port is named; the app's data points at http://localhost:PORT/. */
	public static final int PORT = 8765;
	/** The host's bandwidth: every response is sent at most this fast. */
	static final int BYTES_PER_SECOND = 2 * 1024 * 1024;

	private final HttpServer server;
	private final File root;
	private final ExecutorService workers = Executors.newCachedThreadPool();

	private StubServer(File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/", this::serve);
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

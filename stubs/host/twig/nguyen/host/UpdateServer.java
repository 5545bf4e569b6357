/*
 * Stand-in for the app maker's web server, which can't be had here. It listens on loopback and
 * serves the files of a data folder (stubs/data) by the request's path; a request for a file the
 * folder doesn't hold gets 404. Requests reach it as an HTTP proxy: connect() points the app's
 * shared client at it with AsyncHttpClient.setProxy, as a device's network setting would, so the
 * host name in the app's code stays.
 */
package twig.nguyen.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.loopj.android.http.AsyncHttpClient;

public class UpdateServer {
	private final HttpServer server;

	public UpdateServer(final File dataFolder) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			File file = new File(dataFolder, exchange.getRequestURI().getPath());
			boolean found = file.isFile();
			byte[] body = found ? Files.readAllBytes(file.toPath()) : "Not found".getBytes();
			exchange.getResponseHeaders().set("Content-Type", found ? "application/json" : "text/plain");
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/**
	 * Points the client at this server. Its requests also run on a pool that keeps them: loopj's
	 * handler holds the response handler only weakly, and the host's main looper runs the posted
	 * answer later than a device does, so a garbage collection in between would lose it. The pool
	 * is returned so that a caller can wait for the answer.
	 */
	public ThreadPoolExecutor connect(AsyncHttpClient client) {
		client.setProxy("127.0.0.1", server.getAddress().getPort());
		ThreadPoolExecutor requests = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()) {
			private final List<Runnable> kept = new CopyOnWriteArrayList<Runnable>();

			@Override
			public Future<?> submit(Runnable request) {
				kept.add(request);
				return super.submit(request);
			}
		};
		client.setThreadPool(requests);
		return requests;
	}

	public void stop() {
		server.stop(0);
	}
}

/*
 * Stand-in for the app maker's web server, which can't be had here. It listens on loopback and
 * serves the files of a data folder (stubs/data) by the request's path; a request for a file the
 * folder doesn't hold gets 404. Requests reach it as an HTTP proxy: the app's shared client is
 * pointed at it with AsyncHttpClient.setProxy, so the host name in the app's code stays.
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

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}

package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the web services the app calls by fixed host name (its own servers and third
 * parties', which cannot be had here). One small HTTP server on port 80 of the loopback address
 * that src/test/hosts maps those names to (the tests' jdk.net.hosts.file); each service adds its
 * paths here. Started once per test JVM.
 */
public final class WebServices {
	private static HttpServer server;

	public static synchronized HttpServer start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("service.example"), 80), 0);
			OfferWall.register(server);
			InfinitGame.register(server);
			server.start();
		}
		return server;
	}

	/** Stops the server: its hosts refuse connections until the next start. */
	public static synchronized void stop() {
		server.stop(0);
		server = null;
	}
}

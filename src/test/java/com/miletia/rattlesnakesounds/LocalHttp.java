/*
 * Wraps the JDK HttpServer on a loopback port that the system picks; serve registers a fixed
 * response for a path and returns its URL, which reads the actual port, and stop shuts the server
 * down at once.
 */
package com.miletia.rattlesnakesounds;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * An HTTP server on 127.0.0.1 for the download tests; each path serves one fixed response.
 */
final class LocalHttp {
	final HttpServer server;

	LocalHttp() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	String serve(String path, int code, String contentType, byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().add("Content-Type", contentType);
			// A length of 0, as for an empty body, makes this server use chunked encoding.
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return url(path);
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void stop() {
		server.stop(0);
	}
}

/*
 * Runs a JDK HttpServer on a loopback port chosen by the system. Its /errors handler reads each
 * request body as a UTF-8 URL-encoded form, answers 200 with no body, closes the exchange and
 * queues the decoded map. Tests take the maps in arrival order with nextPost, which waits up to a
 * timeout. Callers must call stop to free the port.
 */
package com.mimevio.errorreporter.api;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: an HTTP server on a free loopback port that answers 200 and keeps each posted form.
 */
public class FormServer {
	private final BlockingQueue<Map<String, String>> posts = new LinkedBlockingQueue<Map<String, String>>();
	private final HttpServer server;

	public FormServer() throws Exception {
		// Port 0 lets the system pick a free port, which port() reads back after binding.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/errors", new HttpHandler() {
			public void handle(HttpExchange exchange) {
				try {
					Map<String, String> form = decodeForm(exchange.getRequestBody());
					exchange.sendResponseHeaders(200, -1);
					exchange.close();
					posts.add(form);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The next posted form, or null when none comes within the timeout. */
	public Map<String, String> nextPost(long millis) throws InterruptedException {
		return posts.poll(millis, TimeUnit.MILLISECONDS);
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> decodeForm(InputStream in) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		Map<String, String> form = new HashMap<String, String>();
		// Each pair is split at its first '=' only, and both sides are URL-decoded as UTF-8. As a
		// result, '+' becomes a space and %XX sequences become their characters.
		for (String pair : body.toString("UTF-8").split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		return form;
	}
}

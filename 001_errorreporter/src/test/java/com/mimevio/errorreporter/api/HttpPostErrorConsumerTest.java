package com.mimevio.errorreporter.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HttpPostErrorConsumerTest {

	private final BlockingQueue<Map<String, String>> posts = new LinkedBlockingQueue<Map<String, String>>();
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/errors", new HttpHandler() {
			public void handle(HttpExchange exchange) {
				try {
					posts.add(decodeForm(exchange.getRequestBody()));
					exchange.sendResponseHeaders(200, -1);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	static Map<String, String> decodeForm(InputStream in) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		return form;
	}

	@Test
	public void postsTheErrorAsAnUrlEncodedForm() throws Exception {
		HttpPostErrorConsumer consumer = new HttpPostErrorConsumer(
				"http://127.0.0.1:" + server.getAddress().getPort() + "/errors");
		Error2Report error = new Error2Report();
		error.setAppId("app1");
		error.setTitle("订单 failed & retried");
		error.setThrowable(new IllegalStateException("boom"));
		consumer.consume(error);

		Map<String, String> form = posts.poll(10, TimeUnit.SECONDS);
		assertEquals("app1", form.get("AppId"));
		assertEquals("Error", form.get("ErrorLevel"));
		assertEquals("订单 failed & retried", form.get("Title"));
		assertEquals("订单 failed & retried", form.get("Message"));
		assertEquals("java.lang.IllegalStateException", form.get("ExceptionName"));
		assertTrue(form.get("StackTrace").startsWith("java.lang.IllegalStateException: boom"));
		assertTrue(form.get("StackTrace").contains("postsTheErrorAsAnUrlEncodedForm"));
		assertFalse(form.get("MachineIp").isEmpty());
		assertTrue(form.get("AddTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		error.setThrowable(null);
		consumer.consume(error);
		form = posts.poll(10, TimeUnit.SECONDS);
		assertFalse(form.containsKey("StackTrace"));
		assertFalse(form.containsKey("ExceptionName"));
		consumer.close();
	}

	@Test
	public void closeEndsTheClientThreadsThatKeepTheJvmAlive() throws Exception {
		int before = nonDaemonThreads();
		HttpPostErrorConsumer consumer = new HttpPostErrorConsumer("http://127.0.0.1:1/errors");
		assertTrue(nonDaemonThreads() > before);
		consumer.close();
		for (int i = 0; i < 50 && nonDaemonThreads() > before; i++) {
			Thread.sleep(100);
		}
		assertEquals(before, nonDaemonThreads());
	}

	private static int nonDaemonThreads() {
		int count = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.isAlive() && !t.isDaemon()) {
				count++;
			}
		}
		return count;
	}
}

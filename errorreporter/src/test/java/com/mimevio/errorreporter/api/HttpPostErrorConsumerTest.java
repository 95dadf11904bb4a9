/*
 * Posts errors through HttpPostErrorConsumer to a FormServer that is started before each test and
 * stopped after it, then checks the decoded form fields. It also checks that the consumer's client
 * threads, counted as live non-daemon threads, end after close. The two counting helpers are
 * public static so the appender tests can reuse them.
 */
package com.mimevio.errorreporter.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpPostErrorConsumerTest {

	private FormServer server;

	@Before
	public void startServer() throws Exception {
		server = new FormServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void postsTheErrorAsAnUrlEncodedForm() throws Exception {
		HttpPostErrorConsumer consumer = new HttpPostErrorConsumer("http://127.0.0.1:" + server.port() + "/errors");
		Error2Report error = new Error2Report();
		error.setAppId("app1");
		// The non-ASCII characters and the '&' only come back intact if the form is URL-encoded as
		// UTF-8. The same text is expected in both Title and Message.
		error.setTitle("订单 failed & retried");
		error.setThrowable(new IllegalStateException("boom"));
		consumer.consume(error);

		Map<String, String> form = server.nextPost(10000);
		assertEquals("app1", form.get("AppId"));
		assertEquals("Error", form.get("ErrorLevel"));
		assertEquals("订单 failed & retried", form.get("Title"));
		assertEquals("订单 failed & retried", form.get("Message"));
		assertEquals("java.lang.IllegalStateException", form.get("ExceptionName"));
		assertTrue(form.get("StackTrace").startsWith("java.lang.IllegalStateException: boom"));
		// The trace must contain this test method's frame, so it is the throwable's own trace.
		assertTrue(form.get("StackTrace").contains("postsTheErrorAsAnUrlEncodedForm"));
		assertFalse(form.get("MachineIp").isEmpty());
		assertTrue(form.get("AddTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		error.setThrowable(null);
		consumer.consume(error);
		form = server.nextPost(10000);
		// Without a throwable, StackTrace and ExceptionName must be left out of the form.
		assertFalse(form.containsKey("StackTrace"));
		assertFalse(form.containsKey("ExceptionName"));
		consumer.close();
	}

	@Test
	public void closeEndsTheClientThreadsThatKeepTheJvmAlive() throws Exception {
		int before = nonDaemonThreads();
		// Nothing serves port 1, and no request is made; creating the consumer alone must raise
		// the non-daemon thread count.
		HttpPostErrorConsumer consumer = new HttpPostErrorConsumer("http://127.0.0.1:1/errors");
		assertTrue(nonDaemonThreads() > before);
		consumer.close();
		assertNonDaemonThreadsReturnTo(before);
	}

	/** Waits up to 5 s for the count of live non-daemon threads to fall back to {@code before}. */
	public static void assertNonDaemonThreadsReturnTo(int before) throws InterruptedException {
		// Polls up to 50 times at 100 ms intervals and stops early once the count is back at the
		// baseline.
		for (int i = 0; i < 50 && nonDaemonThreads() > before; i++) {
			Thread.sleep(100);
		}
		assertEquals(before, nonDaemonThreads());
	}

	public static int nonDaemonThreads() {
		int count = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.isAlive() && !t.isDaemon()) {
				count++;
			}
		}
		return count;
	}
}

/*
 * Builds a fresh logback LoggerContext from appender-test.xml, with the FormServer's port as the
 * "port" property. It then logs through that context and checks both the HTTP posts and the CAT
 * events the appenders produce. Logging runs inside a CAT transaction, so the events attached to
 * it can be read back as its children. A non-daemon thread count taken before the context exists
 * lets one test check that stopping the context ends the threads it started.
 */
package com.mimevio.errorreporter.logbackappender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static com.mimevio.errorreporter.api.HttpPostErrorConsumerTest.assertNonDaemonThreadsReturnTo;
import static com.mimevio.errorreporter.api.HttpPostErrorConsumerTest.nonDaemonThreads;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.status.Status;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.Transaction;
import com.mimevio.errorreporter.api.FormServer;

public class HttpPostErrorAppenderTest {

	private FormServer server;
	private LoggerContext context;
	private int threadsBeforeContext;

	@Before
	public void start() throws Exception {
		server = new FormServer();
		// Counted before configuring, so threads started by the appenders show up above this
		// baseline.
		threadsBeforeContext = nonDaemonThreads();
		context = new LoggerContext();
		// Put on the context before doConfigure, so the property is defined when the configuration
		// file is read.
		context.putProperty("port", String.valueOf(server.port()));
		JoranConfigurator configurator = new JoranConfigurator();
		configurator.setContext(context);
		configurator.doConfigure(getClass().getResource("/appender-test.xml"));
	}

	@After
	public void stop() {
		context.stop();
		server.stop();
	}

	/** Logs inside a CAT transaction and returns the CAT events that the appender added to it. */
	private List<Message> catEvents(Runnable logging) {
		Transaction t = Cat.newTransaction("Test", "logging");
		logging.run();
		List<Message> events = new ArrayList<Message>(t.getChildren());
		t.complete();
		return events;
	}

	@Test
	public void errorsFromOtherLoggersArePostedAndSentToCat() throws Exception {
		final IllegalStateException ex = new IllegalStateException("boom");
		List<Message> events = catEvents(new Runnable() {
			public void run() {
				context.getLogger("shop.Orders").error("order {} failed", 42, ex);
				context.getLogger("shop.Orders").error("stock low");
			}
		});
		Map<String, String> first = server.nextPost(10000);
		Map<String, String> second = server.nextPost(10000);
		// Swaps the two posts so that first always holds the one with the exception, whichever
		// consume thread posted it first.
		if (second.get("Title").equals("order 42 failed")) { // two consume threads: either may post first
			Map<String, String> swap = first;
			first = second;
			second = swap;
		}
		assertEquals("app1", first.get("AppId"));
		assertEquals("order 42 failed", first.get("Title"));
		assertEquals("java.lang.IllegalStateException", first.get("ExceptionName"));
		assertTrue(first.get("StackTrace").startsWith("java.lang.IllegalStateException: boom"));
		assertEquals("stock low", second.get("Title"));
		assertFalse(second.containsKey("StackTrace"));

		assertEquals(2, events.size());
		Message withException = events.get(0);
		assertEquals("Exception", withException.getType());
		// With an exception, the event name joins the exception class and the formatted message.
		// Without one, it joins the logger name and the message, as the second event shows.
		assertEquals("java.lang.IllegalStateException:order 42 failed", withException.getName());
		assertEquals("ERROR", withException.getStatus());
		assertTrue(String.valueOf(withException.getData()).startsWith("java.lang.IllegalStateException: boom"));
		assertEquals("Error", events.get(1).getType());
		assertEquals("shop.Orders:stock low", events.get(1).getName());
	}

	@Test
	public void ownErrorsAndLowerLevelsAreNotPosted() throws Exception {
		List<Message> events = catEvents(new Runnable() {
			public void run() {
				// A logger under com.mimevio.errorreporter still gets a CAT event but is not
				// posted. The WARN on shop.Orders gets neither, so exactly one event and no post
				// are expected.
				context.getLogger("com.mimevio.errorreporter.demo.Job").error("own failure");
				context.getLogger("shop.Orders").warn("slow order");
			}
		});
		assertEquals(1, events.size());
		assertEquals("com.mimevio.errorreporter.demo.Job:own failure", events.get(0).getName());
		assertNull(server.nextPost(1000));
	}

	@Test
	public void logLevelToReportWarnPostsWarningsAndEnableCatFalseSendsNoCatEvent() throws Exception {
		List<Message> events = catEvents(new Runnable() {
			public void run() {
				// This logger is expected to reach an appender set up with app2, WARN level and
				// CAT disabled. So the post arrives but the transaction gets no child.
				context.getLogger("warnings.Disk").warn("disk 90% full");
			}
		});
		Map<String, String> post = server.nextPost(10000);
		assertEquals("app2", post.get("AppId"));
		assertEquals("disk 90% full", post.get("Title"));
		assertTrue(events.isEmpty());
	}

	@Test
	public void startWithoutAppIdOrTargetUrlFails() {
		List<String> errors = new ArrayList<String>();
		// Start failures of the appenders that lack appId or targetUrl are found as throwable
		// messages in the context's status list.
		for (Status status : context.getStatusManager().getCopyOfStatusList()) {
			if (status.getThrowable() != null) {
				errors.add(status.getThrowable().getMessage());
			}
		}
		String appender = HttpPostErrorAppender.class.getName();
		assertTrue(errors.toString(), errors.contains("appId not set for " + appender));
		assertTrue(errors.toString(), errors.contains("targetUrl not set for " + appender));
	}

	@Test
	public void stoppingTheContextLetsTheJvmEnd() throws Exception {
		context.getLogger("shop.Orders").error("last error");
		assertEquals("last error", server.nextPost(10000).get("Title"));
		// The post proves the appender's threads ran. Stopping the context must then bring the
		// non-daemon count back to the baseline within 5 s.
		context.stop();
		assertNonDaemonThreadsReturnTo(threadsBeforeContext);
	}
}

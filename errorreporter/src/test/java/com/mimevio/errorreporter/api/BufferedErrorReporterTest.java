/*
 * Tests BufferedErrorReporter with consumers that put each error they receive on a shared blocking
 * queue. Consumption runs on the reporter's own threads, so the tests poll that queue with a
 * timeout. The busy consumer also waits on a one-shot latch, which holds its consume thread until
 * a test counts the latch down.
 */
package com.mimevio.errorreporter.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class BufferedErrorReporterTest {

	private final BlockingQueue<Error2Report> consumed = new LinkedBlockingQueue<Error2Report>();
	private final CountDownLatch release = new CountDownLatch(1);

	private final ErrorConsumer collecting = new ErrorConsumer() {
		public void consume(Error2Report error) {
			consumed.add(error);
		}

		public void close() {
		}
	};

	private final ErrorConsumer busy = new ErrorConsumer() {
		public void consume(Error2Report error) throws Exception {
			consumed.add(error);
			// Holds the consume thread here, so later reports have to wait in the buffer.
			release.await();
		}

		public void close() {
		}
	};

	private BufferedErrorReporter reporter(ErrorConsumer consumer, int capacity, int threads) {
		BufferedErrorReporter reporter = new BufferedErrorReporter();
		reporter.setErrorConsumer(consumer);
		reporter.setErrorBufferCapacity(capacity);
		reporter.setErrorBufferConsumeThreadCount(threads);
		return reporter;
	}

	@Test
	public void reportedErrorsReachTheConsumerWithTheirTitles() throws Exception {
		BufferedErrorReporter reporter = reporter(collecting, 10, 2);
		reporter.init();

		// The title's surrounding spaces are expected to be trimmed, giving "db down".
		reporter.report("  db down  ", null, "app1");
		Error2Report error = consumed.poll(5, TimeUnit.SECONDS);
		assertEquals("db down", error.getTitle());
		assertEquals("app1", error.getAppId());

		RuntimeException ex = new RuntimeException("timeout");
		// A whitespace-only title with an exception is expected to become "Exception:" plus the
		// exception message, here "Exception:timeout".
		reporter.report(" ", ex, "app2");
		error = consumed.poll(5, TimeUnit.SECONDS);
		assertEquals("Exception:timeout", error.getTitle());
		assertSame(ex, error.getThrowable());

		reporter.report(null, null, "app3");
		reporter.setEnabled(false);
		reporter.report("disabled", null, "app4");
		// Neither the report with no title and no exception nor the report made after disabling
		// may reach the consumer within 500 ms.
		assertNull(consumed.poll(500, TimeUnit.MILLISECONDS));
		reporter.close();
	}

	@Test
	public void aFullBufferDropsAndCountsTheError() throws Exception {
		BufferedErrorReporter reporter = reporter(busy, 1, 1);
		reporter.init();
		reporter.report("taken", null, "app");
		consumed.poll(5, TimeUnit.SECONDS); // the only consume thread is now held busy
		// With capacity 1 and the only thread blocked, this report fills the buffer. The next one
		// is discarded, so the discard count becomes 1.
		reporter.report("queued", null, "app");
		reporter.report("dropped", null, "app");
		assertEquals(1, reporter.getDiscardCount());
		release.countDown();
		assertEquals("queued", consumed.poll(5, TimeUnit.SECONDS).getTitle());
	}

	@Test
	public void initRejectsAMissingConsumerAndNonPositiveSizes() {
		// Each reporter has one bad setting: no consumer, capacity 0 or thread count 0.
		BufferedErrorReporter[] bad = { reporter(null, 1, 1), reporter(collecting, 0, 1), reporter(collecting, 1, 0) };
		for (BufferedErrorReporter reporter : bad) {
			try {
				reporter.init();
				fail("init() accepted a bad setting");
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}

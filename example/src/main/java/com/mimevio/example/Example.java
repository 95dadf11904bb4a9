package com.mimevio.example;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;

import com.mimevio.errorreporter.api.BufferedErrorReporter;
import com.mimevio.errorreporter.api.SystemOutErrorConsumer;

/**
 * Uses the library directly, then the appender that logback.xml declares.
 */
public class Example {
	private static final Logger logger = LoggerFactory.getLogger(Example.class);

	public static void main(String[] args) throws Exception {
		// the library: errors go to standard out
		BufferedErrorReporter reporter = new BufferedErrorReporter();
		reporter.setErrorConsumer(new SystemOutErrorConsumer());
		reporter.init();
		reporter.report("order 42 not paid", null, "example");
		reporter.report(" ", new IllegalStateException("timeout"), "example");
		reporter.report(null, null, "example"); // neither title nor exception: logged, not reported
		Thread.sleep(500);
		reporter.close();

		// the appender: ERRORs from loggers outside com.mimevio.errorreporter go to the error monitor
		logger.error("payment {} failed", 7, new IllegalArgumentException("card expired"));
		logger.error("stock for item {} is low", 3);
		LoggerFactory.getLogger("com.mimevio.errorreporter.example").error("not posted: the library's own logger");
		logger.warn("not posted: below ERROR");

		Thread.sleep(1000);
		((LoggerContext) LoggerFactory.getILoggerFactory()).stop();
	}
}

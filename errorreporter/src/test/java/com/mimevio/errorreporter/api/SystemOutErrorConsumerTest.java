/*
 * Swaps System.out for an in-memory stream while SystemOutErrorConsumer consumes one error. It
 * restores the original stream in finally, then checks that the printed text contains the title
 * and the app id.
 */
package com.mimevio.errorreporter.api;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SystemOutErrorConsumerTest {

	@Test
	public void systemOutConsumerPrintsTheError() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			Error2Report error = new Error2Report();
			error.setTitle("disk full");
			error.setAppId("app1");
			new SystemOutErrorConsumer().consume(error);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("disk full"));
		assertTrue(printed.toString().contains("app1"));
	}
}

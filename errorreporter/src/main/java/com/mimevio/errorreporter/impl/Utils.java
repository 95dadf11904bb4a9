package com.mimevio.errorreporter.impl;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Utils {

	/**
	 * Null, empty and whitespace-only strings are empty.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	/**
	 * The whole stack trace, as printStackTrace prints it.
	 */
	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}

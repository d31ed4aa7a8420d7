/*
 * Keeps one process-wide atomic counter: add bumps it from any thread, and get and getString read
 * it.
 */
package com.cydetor;

import java.util.concurrent.atomic.AtomicLong;

/* Agent I/O 건수 */
public class SmartQue {
	private static final AtomicLong count = new AtomicLong();

	public static void add() {
		count.incrementAndGet();
	}

	public static long get() {
		return count.get();
	}

	public static String getString() {
		return String.valueOf(count.get());
	}
}

/*
 * Process-wide counter starting at 1. getAndIncrement is atomic, so concurrent callers get
 * distinct values until the counter overflows.
 */
package com.belrato.dangdutnewpallapa2019offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh int on every call, for notification ids and PendingIntent request codes.
 */
public final class NotificationIds {
	private static final AtomicInteger counter = new AtomicInteger(1);

	private NotificationIds() {
	}

	public static int nextId() {
		return counter.getAndIncrement();
	}
}

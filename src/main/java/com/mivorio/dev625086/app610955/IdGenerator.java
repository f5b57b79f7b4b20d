package com.mivorio.dev625086.app610955;

import java.util.concurrent.atomic.AtomicInteger;

/** PendingIntent request codes not handed out before in this process. */
public final class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	public static int next() {
		return lastId.incrementAndGet();
	}
}

/*
 * Wraps one cached thread pool. Each task starts at once on an idle thread or a new one, and the
 * daemon threads do not keep the process alive.
 */
package com.lanvania.contact.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One pool for the app's background work. Threads are made on demand and are daemons, so a
 * waiting task never holds up another one.
 */
public class ThreadPoolUtils {
	private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			// Every thread gets the same name, app-pool.
			Thread t = new Thread(r, "app-pool");
			t.setDaemon(true);
			return t;
		}
	});

	public static void execute(Runnable r) {
		POOL.execute(r);
	}
}

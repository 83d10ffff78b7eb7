package com.weldario.mark.common.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs work off the UI thread on one shared pool. Threads are created as needed and end after a
 * minute without work.
 */
public class AsyncTaskUtils {

	/**
	 * There is no limit on threads. A task that finds no idle thread gets a new one, named
	 * AsyncTaskUtils-1, -2 and so on.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		private final AtomicInteger count = new AtomicInteger();

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "AsyncTaskUtils-" + count.incrementAndGet());
			// Daemon threads do not keep the process alive once the app is done.
			thread.setDaemon(true);
			return thread;
		}
	});

	public static void execute(Runnable runnable) {
		EXECUTOR.execute(runnable);
	}
}

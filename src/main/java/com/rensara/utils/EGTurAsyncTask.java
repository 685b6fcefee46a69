/*
 * Runs each runnable on one shared cached thread pool, which starts threads as needed and reuses
 * idle ones.
 */
package com.rensara.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EGTurAsyncTask {
	private static final ExecutorService mPool = Executors.newCachedThreadPool();

	public static void runAsyncParallel(Runnable runnable) {
		mPool.execute(runnable);
	}
}

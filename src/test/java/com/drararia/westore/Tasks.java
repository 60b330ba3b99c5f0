/*
 * Test helper that waits for the app's real background requests. settle polls through waitUntil
 * until AsyncTask's serial executor and thread pool are both idle and the main looper has nothing
 * pending. Each poll first runs the main looper, so posted onPostExecute calls and dialog posts
 * execute and may start further tasks, which the next poll then waits for.
 */
package com.drararia.westore;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/** Lets the app's requests, which run on AsyncTask's real threads, finish and reach the main thread. */
public class Tasks {

	/** Runs the main looper until no request is running and nothing is left to do. */
	public static void settle() throws Exception {
		// Relies on AsyncTask's pool being a ThreadPoolExecutor; otherwise this cast throws.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// All four checks must hold in the same poll; a reply that starts another request
				// makes the serial executor busy again, so the wait continues.
				return serialIdle() && pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
			}
		});
	}

	/**
	 * AsyncTask.execute() goes through SERIAL_EXECUTOR, whose mActive stays set from the hand-off until the
	 * task has run; the pool alone shows no active thread while a worker is still picking the task up.
	 */
	private static boolean serialIdle() throws Exception {
		Object serial = AsyncTask.SERIAL_EXECUTOR;
		Field active = serial.getClass().getDeclaredField("mActive");
		Field tasks = serial.getClass().getDeclaredField("mTasks");
		active.setAccessible(true);
		tasks.setAccessible(true);
		// Both fields are read while holding the executor's monitor, so they are seen as one
		// consistent pair.
		synchronized (serial) {
			return active.get(serial) == null && ((ArrayDeque<?>) tasks.get(serial)).isEmpty();
		}
	}

	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		// A ten-second limit; once it passes, the test fails instead of hanging.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling first means a condition met by pending main-thread work returns without any
			// sleep.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			// The short sleep gives the worker threads time to run between polls.
			Thread.sleep(10);
		}
	}
}

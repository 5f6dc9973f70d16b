package org.eclipse.smarthome.core.common;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for Eclipse SmartHome's SafeMethodCaller: runs an action on a pool thread and waits for it at most the
 * given time.
 */
public class SafeMethodCaller {

	public interface ActionWithException<V> {
		V call() throws Exception;
	}

	private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "SafeMethodCaller");
		thread.setDaemon(true);
		return thread;
	});

	public static <V> V call(ActionWithException<V> action, int timeout) throws TimeoutException, ExecutionException {
		Future<V> result = executor.submit(action::call);
		try {
			return result.get(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ExecutionException(e);
		}
	}
}

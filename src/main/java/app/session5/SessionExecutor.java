/*
 * Holds one process-wide single-thread executor, so tasks submitted to it run one at a time, in
 * order.
 */
package app.session5;

import app.tasks.TaskThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SessionExecutor {
	public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new TaskThreadFactory(1));
}

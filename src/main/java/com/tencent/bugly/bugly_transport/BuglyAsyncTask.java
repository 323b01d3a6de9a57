package com.tencent.bugly.bugly_transport;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs jobs one after another on one named thread; the thread starts with the first job. */
public class BuglyAsyncTask {
    private final ExecutorService executor;

    public BuglyAsyncTask(String name) {
        executor = Executors.newSingleThreadExecutor(r -> new Thread(r, name));
    }

    public void DispatchAsync(Runnable job) {
        executor.execute(job);
    }

    /** Ends the thread once the jobs already dispatched have run. */
    public void Quite() {
        executor.shutdown();
    }
}

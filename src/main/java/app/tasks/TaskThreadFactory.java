package app.tasks;

import java.util.concurrent.ThreadFactory;

/** Makes the threads of the session executor; kind is the one its caller picks (1). */
public final class TaskThreadFactory implements ThreadFactory {
    public final int kind;

    public TaskThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable);
    }
}

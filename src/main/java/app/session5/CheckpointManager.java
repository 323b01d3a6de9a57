/*
 * Triggers timeline checkpoints either when 50 facts have been recorded or when two minutes have
 * passed since the last checkpoint. start must run first: it sets the running flag, resets the
 * timer, creates a single-thread scheduler and schedules a PostAction on it at the checkpoint
 * interval; until then recordFact and checkTimeThreshold return at once. writeCheckpoint asks the
 * session's timeline writer for a checkpoint and resets both counters and the timestamp only when
 * that succeeds. The counters are atomic, while running and executor are plain fields.
 */
package app.session5;

import task.PostAction;
import app.tasks.DispatchTask;

import com.uxcam.screenaction.log.Verbose;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class CheckpointManager {
    
    public static final AtomicReference sharedRef = new AtomicReference<>();
    
    private static final int THRESHOLD = 50;
    
    /**
     * 2 * 60 * 1000 = 120000 ms, used both as the time threshold and as the scheduling period.
     */
    private static final long CHECKPOINT_INTERVAL_MS = 2 * 60 * 1000L;
    
    public final AtomicInteger eventCount = new AtomicInteger(0);
    public final AtomicInteger factCount = new AtomicInteger(0);
    /**
     * Zero until start sets it to the current time.
     */
    public final AtomicLong lastCheckpointMillis = new AtomicLong(0);
    public ScheduledFuture scheduledTask;
    public ScheduledExecutorService executor;
    public boolean running;

    public final void checkTimeThreshold() {
        if (!running) return;
        
        long now = System.currentTimeMillis();
        long last = lastCheckpointMillis.get();
        // E.g. last = 1000 and now = 121000 give 120000 ms, which meets the interval.
        long elapsed = now - last;
        
        // With no facts recorded nothing is written, and the timestamp is not reset, so later
        // calls keep testing the same elapsed interval.
        if (elapsed >= CHECKPOINT_INTERVAL_MS && factCount.get() > 0) {
            Verbose.LogTag tag = Verbose.LogTag.DEFAULT;
            // Each debug message needs both verbose and debug logging on, and a failure while
            // logging is only printed.
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.Companion.logInternal("Time threshold reached: " + elapsed + "ms since last checkpoint",
                            Verbose.LogLevel.DEBUG, tag);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            writeCheckpoint("time_threshold");
        }
    }

    public final void recordFact(final String event) {
        if (!running) return;

        eventCount.incrementAndGet();
        // The value after incrementing is compared, so the 50th fact since the last reset triggers
        // the dispatch.
        int facts = factCount.incrementAndGet();

        if (facts >= THRESHOLD) {
            Verbose.LogTag tag = Verbose.LogTag.DEFAULT;
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.Companion.logInternal("Timeline fact threshold reached: " + facts + " facts",
                            Verbose.LogLevel.DEBUG, tag);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The counters are cleared here, before the dispatched task runs, while
            // lastCheckpointMillis keeps its old value.
            eventCount.set(0);
            factCount.set(0);

            // Without an executor nothing is dispatched, though the counters are already cleared.
            if (executor != null) {
                executor.execute(new DispatchTask(CheckpointManager.this, 24, event));
            }
        }
    }

    public final void start() {
        // A second start returns early and creates no second executor.
        if (running) {
            Verbose.LogTag tag = Verbose.LogTag.DEFAULT;
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.Companion.logInternal("Checkpoint manager already running", Verbose.LogLevel.DEBUG, tag);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        
        running = true;
        lastCheckpointMillis.set(System.currentTimeMillis());
        // Only eventCount is cleared here; factCount keeps any earlier value.
        eventCount.set(0);
        
        executor = Executors.newSingleThreadScheduledExecutor();
        
        // The first run comes one full interval after start, then every interval at a fixed rate.
        scheduledTask = executor.scheduleAtFixedRate(
            new PostAction(this, 10), 
            CHECKPOINT_INTERVAL_MS, 
            CHECKPOINT_INTERVAL_MS,
            TimeUnit.MILLISECONDS
        );
        
        Verbose.LogTag tag = Verbose.LogTag.DEFAULT;
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.Companion.logInternal("Checkpoint manager started (event threshold: " + THRESHOLD +
                        ", time threshold: " + CHECKPOINT_INTERVAL_MS + "ms)", Verbose.LogLevel.DEBUG, tag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Runs regardless of the running flag.
     */
    public final void writeCheckpoint(String reason) {
        try {
            int events = eventCount.get();
            Verbose.LogTag tag = Verbose.LogTag.DEFAULT;
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.Companion.logInternal("Writing checkpoint (reason: " + reason + ", events: " + events + ")",
                            Verbose.LogLevel.INFO, tag);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            // If this throws, the catch below only logs, and counters and timestamp keep their
            // values, so the time threshold stays reached for the next check.
            ServiceContainer.instanceHolder.getSessionComponents().getTimelineWriter().writeCheckpoint();
            
            eventCount.set(0);
            factCount.set(0);
            lastCheckpointMillis.set(System.currentTimeMillis());
            
            Verbose.LogTag doneTag = Verbose.LogTag.DEFAULT;
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.Companion.logInternal("Checkpoint written successfully", Verbose.LogLevel.DEBUG, doneTag);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Verbose.LogTag tag = Verbose.LogTag.DEFAULT;
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.Companion.logInternal("Failed to write checkpoint: " + e.getMessage(),
                            Verbose.LogLevel.ERROR, tag);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
}

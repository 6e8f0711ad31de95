/*
 * Provides a process-wide singleton that, once run, logs JVM memory and thread figures every 60
 * seconds on a daemon thread. The singleton is built lazily on the first getInstance(), capturing
 * the entry class's simple name and the INSTANCE_ID environment variable. run() turns these into a
 * logging context and hands a LogJvmStatsTask to the scheduler. run() may be called only once.
 */
package io.dalbero.timbersaw.jvmstats;

import io.dalbero.timbersaw.LoggingContext;
import io.dalbero.timbersaw.Timbersaw;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public final class JvmStatsRecorder implements Runnable {

    private static final String INSTANCE_ID_KEY = "INSTANCE_ID";

    private final String mainClassName;
    private final String instanceId;
    /**
     * Set by the first run(), so a second call throws instead of scheduling a duplicate task.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    // A daemon thread, so the recorder never keeps the JVM running after the application ends.
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(
                    runnable -> {
                        Thread thread = new Thread(runnable);
                        thread.setDaemon(true);
                        return thread;
                    });

    private JvmStatsRecorder(String mainClassName, @Nullable String instanceId) {
        this.mainClassName = mainClassName;
        this.instanceId = instanceId;
    }

    /**
     * The holder class, and with it the recorder, is initialized on the first call only; JVM class
     * initialization makes that happen once even with concurrent callers.
     */
    public static JvmStatsRecorder getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public void run() {
        if (started.getAndSet(true)) {
            throw new IllegalStateException();
        }

        // The main class is always attached, but the instance id only when the environment
        // variable was set.
        LoggingContext.Builder context = Timbersaw.context().addTag("main_class", mainClassName);
        if (instanceId != null) {
            context.addIdentifier("instance_id", instanceId);
        }

        // The thread group comes from the thread that calls run(), so active_threads counts
        // threads in that caller's group.
        LogJvmStatsTask task =
                new LogJvmStatsTask(
                        Runtime.getRuntime(), Thread.currentThread().getThreadGroup(), context.build());
        // A zero initial delay logs once right away; each later run starts 60 seconds after the
        // previous one finishes.
        scheduler.scheduleWithFixedDelay(task, 0, 60, TimeUnit.SECONDS);
    }

    @ThreadSafe
    private static final class InstanceHolder {

        private static final JvmStatsRecorder INSTANCE =
                new JvmStatsRecorder(getMainClass(), getInstanceId());

        // The bottom frame of the initializing thread's stack is taken as the entry point.
        private static String getMainClass() {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            // This is the entry class only when the main thread makes the first getInstance()
            // call; another thread yields its own base frame.
            StackTraceElement main = stack[stack.length - 1];
            String fullName = main.getClassName();
            // For example, "com.example.App" gives lastDot 11 and returns "App"; a name with no
            // dot gives -1 and is returned whole.
            int lastDot = fullName.lastIndexOf('.');
            return fullName.substring(lastDot + 1);
        }

        @Nullable
        private static String getInstanceId() {
            // Null when INSTANCE_ID is unset, in which case run() adds no instance_id.
            return System.getenv(INSTANCE_ID_KEY);
        }
    }
}

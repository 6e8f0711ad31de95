/*
 * Samples the heap limits and thread count on each run and writes them as one jvm_stats metric
 * under the recorder's logging context. It holds no mutable state between scheduled runs.
 */
package io.dalbero.timbersaw.jvmstats;

import io.dalbero.timbersaw.LoggingContext;
import io.dalbero.timbersaw.MetricWriter;
import io.dalbero.timbersaw.Metrics;

import javax.annotation.concurrent.Immutable;

@Immutable
final class LogJvmStatsTask implements Runnable {

    private final Runtime runtime;
    private final ThreadGroup threadGroup;
    private final LoggingContext context;

    LogJvmStatsTask(Runtime runtime, ThreadGroup threadGroup, LoggingContext context) {
        this.runtime = runtime;
        this.threadGroup = threadGroup;
        this.context = context;
    }

    @Override
    public void run() {
        // Used heap is allocated_memory minus free_memory; max_memory is the ceiling the heap may
        // grow to.
        long maxMemory = runtime.maxMemory();
        long allocatedMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        // activeCount is an estimate and includes threads in subgroups.
        int activeThreads = threadGroup.activeCount();

        MetricWriter writer = Metrics.getMetricWriter("jvm_stats", context);
        writer.addField("max_memory", maxMemory);
        writer.addField("allocated_memory", allocatedMemory);
        writer.addField("free_memory", freeMemory);
        writer.addField("active_threads", activeThreads);
        writer.write();
    }
}

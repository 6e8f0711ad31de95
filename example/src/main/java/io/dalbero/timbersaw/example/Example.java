package io.dalbero.timbersaw.example;

import io.dalbero.timbersaw.Metrics;
import io.dalbero.timbersaw.Timbersaw;
import io.dalbero.timbersaw.jvmstats.JvmStatsRecorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

/**
 * Uses each entry point once, then writes a jvm_stats line every minute until stopped.
 */
public final class Example {

    public static void main(String[] args) throws InterruptedException {
        // Configured before the first metric: it sets the root level to INFO, which metrics use.
        Timbersaw.customize().addContextKey("user").complete();
        ThreadContext.put("user", "alice");

        Logger log = LogManager.getLogger(Example.class);
        log.info("Example started");
        log.error("An error, also in the error file");
        System.err.println("Printed to System.err, logged at ERROR");
        java.util.logging.Logger.getLogger("example.legacy").warning("Logged through java.util.logging");

        Metrics.getMetricWriter("orders", Timbersaw.context().addTag("region", "eu").build())
                .addTag("shop", "s1")
                .addField("count", 3)
                .write();

        JvmStatsRecorder.getInstance().run();
        // The recorder's thread is a daemon: wait here so that it keeps writing until stopped.
        Thread.currentThread().join();
    }

    private Example() {
    }
}

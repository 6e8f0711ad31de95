/*
 * Collects tags and fields for one named metric and emits them once as a single METRIC-marked log
 * line. Each add method stores the value's string form under its key and returns the writer for
 * chaining. write merges the context's tags and identifiers with the writer's own maps, checks
 * that nothing is empty, and logs the joined line. Once a write succeeds, every later call throws.
 */
package io.dalbero.timbersaw;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every public method is synchronized on the instance, so adds and write from different threads
 * run one at a time.
 */
@ThreadSafe
public final class MetricWriter {

    private static final Logger log = LogManager.getLogger(MetricWriter.class);
    private final String metric;
    private final LoggingContext context;
    /**
     * LinkedHashMap keeps first-insertion order, and adding an existing key again replaces its
     * value in place.
     */
    private final Map<String, String> tags = new LinkedHashMap<>();
    private final Map<String, String> fields = new LinkedHashMap<>();
    /**
     * Read by checkCompletion at the start of every public method.
     */
    private final AtomicBoolean completed = new AtomicBoolean(false);

    MetricWriter(String metric, LoggingContext context) {
        this.metric = metric;
        this.context = context;
    }

    public synchronized MetricWriter addTag(String key, String value) {
        checkCompletion();
        tags.put(key, value);
        return this;
    }

    /**
     * Each addField overload stores a string form of its value, so true becomes "true" and 1.5f
     * becomes "1.5"; the last value for a key wins.
     */
    public synchronized MetricWriter addField(String key, boolean value) {
        checkCompletion();
        fields.put(key, Boolean.toString(value));
        return this;
    }

    public synchronized MetricWriter addField(String key, byte value) {
        checkCompletion();
        fields.put(key, Byte.toString(value));
        return this;
    }

    public synchronized MetricWriter addField(String key, int value) {
        checkCompletion();
        fields.put(key, Integer.toString(value));
        return this;
    }

    public synchronized MetricWriter addField(String key, short value) {
        checkCompletion();
        fields.put(key, Short.toString(value));
        return this;
    }

    public synchronized MetricWriter addField(String key, long value) {
        checkCompletion();
        fields.put(key, Long.toString(value));
        return this;
    }

    public synchronized MetricWriter addField(String key, float value) {
        checkCompletion();
        fields.put(key, Float.toString(value));
        return this;
    }

    public synchronized MetricWriter addField(String key, double value) {
        checkCompletion();
        fields.put(key, Double.toString(value));
        return this;
    }

    public synchronized MetricWriter addField(String key, String value) {
        checkCompletion();
        fields.put(key, value);
        return this;
    }

    /**
     * Stores the constant's declared name, so an overridden toString does not change the output.
     */
    public synchronized MetricWriter addField(String key, Enum<?> value) {
        checkCompletion();
        fields.put(key, value.name());
        return this;
    }

    /**
     * Builds the line from the metric name, the merged tags and the merged fields, and logs it
     * under Metrics.MARKER so that only the metric appender keeps it.
     */
    public synchronized void write() {
        checkCompletion();

        if (metric.isEmpty()) {
            throw new IllegalArgumentException(metric);
        }

        // Starts from the context's tags and merges this writer's tags into that result.
        PrintableKeyValues tags = PrintableKeyValues.copy(context.getTags()).merge(this.tags);
        // At least one tag is required, from either the context or addTag.
        if (tags.isEmpty()) {
            throw new IllegalArgumentException("No tags");
        }

        // The context's identifiers serve as the base fields, and addField values are merged into
        // them.
        PrintableKeyValues fields = PrintableKeyValues.copy(context.getIdentifiers()).merge(this.fields);
        if (fields.isEmpty()) {
            throw new IllegalArgumentException("No fields");
        }

        // Single spaces separate the parts, giving "name tags fields".
        String value = String.join(" ", metric, tags.print(), fields.print());

        log.info(Metrics.MARKER, value);

        // Set only after logging, so a write that threw on a check leaves the writer open to more
        // adds and another try.
        completed.set(true);
    }

    /**
     * Throws once write has succeeded, so a metric cannot be changed or logged twice.
     */
    private void checkCompletion() {

        if (completed.get()) {
            throw new IllegalStateException("Already completed");
        }
    }
}

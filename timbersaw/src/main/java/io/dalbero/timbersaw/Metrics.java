/*
 * Sets up a daily rolling file appender for metric lines and creates MetricWriter instances. The
 * static initializer runs before the first getMetricWriter call finishes. It attaches the appender
 * to the root logger of Timbersaw's logger context, so METRIC-marked lines from any writer reach
 * the logs/metric files.
 */
package io.dalbero.timbersaw;

import javax.annotation.concurrent.Immutable;

import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DirectWriteRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.MarkerFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;

@Immutable
public final class Metrics {

    /**
     * MetricWriter logs with this marker, and the appender's filter matches it by name.
     */
    static final Marker MARKER = MarkerManager.getMarker("METRIC");

    static final String METRIC_FILE_APPENDER = "metric_file";
    /**
     * An ISO-8601-style timestamp with comma milliseconds and zone offset, followed by the message
     * and a line separator.
     */
    private static final String METRIC_PATTERN_LAYOUT = "%d{yyyy-MM-dd'T'HH:mm:ss,SSSX} %msg%n";

    // Attaches a daily rolling file appender to the root logger that only accepts METRIC-marked events.
    static {
        LoggerContext loggerContext = Timbersaw.getLoggerContext();

        Configuration config = loggerContext.getConfiguration();
        LoggerConfig root = config.getRootLogger();

        // With only a file pattern and DirectWriteRolloverStrategy, events go straight to the
        // dated file. Because ignoreExceptions is false, write failures reach the caller of log.
        // The rollover actions get the folder and a seven-day ISO-8601 duration.
        Appender appender = RollingRandomAccessFileAppender.newBuilder()
                .setConfiguration(config)
                .setName(METRIC_FILE_APPENDER)
                .withFilePattern("logs/metric/%d{yyyy-MM-dd}.log")
                .setIgnoreExceptions(false)
                .setFilter(MarkerFilter.createFilter(Metrics.MARKER.getName(), Filter.Result.ACCEPT, Filter.Result.DENY))
                .setLayout(PatternLayout.newBuilder().withPattern(METRIC_PATTERN_LAYOUT).build())
                .withPolicy(TimeBasedTriggeringPolicy.newBuilder().build())
                .withStrategy(DirectWriteRolloverStrategy.newBuilder()
                        .withConfig(config)
                        .withCustomActions(Timbersaw.createRolloverActions("logs/metric", "P7D", config))
                        .build()
                )
                .build();
        // Started before it is attached, so the first routed event finds it ready.
        appender.start();

        // A null level and filter put no limit on the reference, leaving selection to the
        // MarkerFilter.
        root.addAppender(appender, null, null);

        // Makes existing loggers pick up the changed configuration.
        loggerContext.updateLoggers();
    }

    /**
     * Uses LoggingContext.empty() as the context.
     */
    public static MetricWriter getMetricWriter(String metric) {
        return getMetricWriter(metric, LoggingContext.empty());
    }

    public static MetricWriter getMetricWriter(String metric, LoggingContext context) {
        return new MetricWriter(metric, context);
    }

    /**
     * Blocks instances, since only static members are used.
     */
    private Metrics() {
    }
}

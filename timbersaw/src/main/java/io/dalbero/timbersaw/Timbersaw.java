/*
 * Reconfigures the Log4j root logger at runtime with console output, a daily rolling info file
 * that is compressed on rollover, and an error-only daily file, each pruned after a retention
 * period. Defaults come from system properties read once when the class loads. A Customizer
 * collects overrides, and complete() builds the pattern layout, including MDC keys, then calls
 * configure. configure swaps the root appenders, sends System.err into Log4j at ERROR, and routes
 * java.util.logging through the Log4j bridge. The static LoggerContext is shared with other
 * classes in the package through getLoggerContext.
 */
package io.dalbero.timbersaw;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.DirectWriteRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.action.Action;
import org.apache.logging.log4j.core.appender.rolling.action.DeleteAction;
import org.apache.logging.log4j.core.appender.rolling.action.IfLastModified;
import org.apache.logging.log4j.core.appender.rolling.action.PathCondition;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.ThresholdFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.io.IoBuilder;
import org.apache.logging.log4j.jul.Log4jBridgeHandler;

@Immutable
public final class Timbersaw {

  private static final String CONSOLE_APPENDER = "console";
  private static final String INFO_FILE_APPENDER = "info_file";
  private static final String ERROR_FILE_APPENDER = "error_file";

  /**
   * A relative default such as "logs" resolves against the process working directory.
   */
  private static final String DEFAULT_LOG_ROOT = System.getProperty("log_root", "logs");

  /**
   * The default gives an ISO-style timestamp with zone offset, the level padded to five characters
   * and the logger name with its package segments abbreviated.
   */
  private static final String DEFAULT_PATTERN_PREFIX =
      System.getProperty(
          "log_pattern_prefix", "%d{yyyy-MM-dd'T'HH:mm:ss,SSSX} %-5level %logger{1.}");

  private static final String DEFAULT_PATTERN_SUFFIX =
      System.getProperty("log_pattern_suffix", "%msg%n");

  /**
   * Parsed once at class load, so a non-numeric log_retention_days throws NumberFormatException
   * and class initialization fails.
   */
  private static final Duration DEFAULT_RETENTION_PERIOD =
      Duration.ofDays(Long.parseLong(System.getProperty("log_retention_days", "7")));

  /**
   * The cast holds only when Log4j core is the active implementation; every reconfiguration below
   * mutates this one context.
   */
  private static final LoggerContext loggerContext =
      (LoggerContext) LogManager.getContext(false);

  /**
   * With no context keys the pattern still carries empty parentheses, for example "... %logger{1.}
   * () %msg%n".
   */
  public static void auto() {
    customize().complete();
  }

  public static Customizer customize() {
    return new Customizer();
  }

  public static LoggingContext.Builder context() {
    return new LoggingContext.Builder();
  }

  static LoggerContext getLoggerContext() {
    return loggerContext;
  }

  private static void configure(String logRoot, String pattern, Duration retentionPeriod) {
    Configuration config = loggerContext.getConfiguration();

    LoggerConfig root = config.getRootLogger();

    // Drops and stops appenders already on the root, so calling configure again does not duplicate
    // output or keep old files open. The metric file appender stays.
    root.getAppenders().values().stream()
        .filter(appender -> !appender.getName().equals(Metrics.METRIC_FILE_APPENDER))
        .forEach(
            appender -> {
              root.removeAppender(appender.getName());
              appender.stop();
            });
    // Applies to all three appenders, so DEBUG and TRACE events are dropped everywhere.
    root.setLevel(Level.INFO);

    Appender console =
        ConsoleAppender.newBuilder()
            .setName(CONSOLE_APPENDER)
            .setTarget(ConsoleAppender.Target.SYSTEM_OUT)
            .setLayout(PatternLayout.newBuilder().withPattern(pattern).build())
            .build();
    // Each appender is started before it is attached, because a stopped appender does not accept
    // events.
    console.start();
    root.addAppender(console, null, null);

    // Writes to latest.log, and each day's trigger renames it to a dated file; the .gz suffix
    // makes the rollover compress it.
    Appender infoFile =
        RollingRandomAccessFileAppender.newBuilder()
            .setConfiguration(config)
            .setName(INFO_FILE_APPENDER)
            .withFileName(logRoot + "/info/latest.log")
            .withFilePattern(logRoot + "/info/%d{yyyy-MM-dd}.log.gz")
            .setIgnoreExceptions(false)
            .setLayout(PatternLayout.newBuilder().withPattern(pattern).build())
            .withPolicy(TimeBasedTriggeringPolicy.newBuilder().build())
            .withStrategy(
                DefaultRolloverStrategy.newBuilder()
                    .withConfig(config)
                    .withCustomActions(
                        createRolloverActions(
                            logRoot + "/info", retentionPeriod.toString(), config))
                    .build())
            .build();
    infoFile.start();
    root.addAppender(infoFile, null, null);

    // With no file name set, events go straight into the dated file and nothing is compressed; the
    // threshold filter accepts ERROR and FATAL and denies the rest.
    Appender errorFile =
        RollingRandomAccessFileAppender.newBuilder()
            .setConfiguration(config)
            .setName(ERROR_FILE_APPENDER)
            .withFilePattern(logRoot + "/error/%d{yyyy-MM-dd}.log")
            .setIgnoreExceptions(false)
            .setFilter(
                ThresholdFilter.createFilter(Level.ERROR, Filter.Result.ACCEPT, Filter.Result.DENY))
            .setLayout(PatternLayout.newBuilder().withPattern(pattern).build())
            .withPolicy(TimeBasedTriggeringPolicy.newBuilder().build())
            .withStrategy(
                DirectWriteRolloverStrategy.newBuilder()
                    .withConfig(config)
                    .withCustomActions(
                        createRolloverActions(
                            logRoot + "/error", retentionPeriod.toString(), config))
                    .build())
            .build();
    errorFile.start();
    root.addAppender(errorFile, null, null);

    // Console output targets System.out, so text written to the redirected System.err does not
    // loop back into this stream.
    System.setErr(IoBuilder.forLogger(System.class).setLevel(Level.ERROR).buildPrintStream());

    // Removes the existing java.util.logging handlers so records pass only through
    // Log4jBridgeHandler and are not printed twice.
    java.util.logging.LogManager.getLogManager().reset();
    java.util.logging.LogManager.getLogManager().getLogger("").addHandler(new Log4jBridgeHandler());

    // Pushes the changed root configuration to loggers that were already created.
    loggerContext.updateLoggers();
  }

  /**
   * The retention value arrives as a java.time.Duration string, for example 7 days becomes
   * "PT168H", which Log4j's own Duration parses. The delete action scans dir to depth 1 without
   * following links, and not in test mode, removing files whose last modification is older than
   * that age.
   */
  static Action[] createRolloverActions(
      String dir, String retentionPeriod, Configuration config) {
    PathCondition[] conditions = {
        IfLastModified.createAgeCondition(
            org.apache.logging.log4j.core.appender.rolling.action.Duration.parse(retentionPeriod))
    };
    return new Action[] {
        DeleteAction.createDeleteAction(dir, false, 1, false, null, conditions, null, config)
    };
  }

  private Timbersaw() {}

  /**
   * A mutable builder: setters return this for chaining and complete() applies the result.
   */
  @NotThreadSafe
  @SuppressWarnings("UnusedReturnValue")
  public static final class Customizer {

    private String logRoot = DEFAULT_LOG_ROOT;

    private Duration retentionPeriod = DEFAULT_RETENTION_PERIOD;

    private String patternLayoutPrefix = DEFAULT_PATTERN_PREFIX;

    private String patternLayoutSuffix = DEFAULT_PATTERN_SUFFIX;

    /**
     * Each key becomes key=%X{key} in the layout, in list order; a duplicate key is printed twice.
     */
    private List<String> contextKeys = new ArrayList<>();

    public Customizer setLogRoot(String logRoot) {
      this.logRoot = logRoot;
      return this;
    }

    public Customizer setRetentionPeriod(Duration retentionPeriod) {
      this.retentionPeriod = retentionPeriod;
      return this;
    }

    public Customizer setPatternLayoutPrefix(String patternLayoutPrefix) {
      this.patternLayoutPrefix = patternLayoutPrefix;
      return this;
    }

    public Customizer setPatternLayoutSuffix(String patternLayoutSuffix) {
      this.patternLayoutSuffix = patternLayoutSuffix;
      return this;
    }

    public Customizer addContextKey(String contextKey) {
      this.contextKeys.add(contextKey);
      return this;
    }

    public Customizer addContextKeys(Collection<String> contextKeys) {
      this.contextKeys.addAll(contextKeys);
      return this;
    }

    /**
     * Keeps the given list itself rather than a copy, so later add calls change the caller's list
     * and throw if it is unmodifiable.
     */
    public Customizer setContextKeys(List<String> contextKeys) {
      this.contextKeys = contextKeys;
      return this;
    }

    /**
     * For keys [user, req] the pattern becomes prefix + " (user=%X{user}&req=%X{req}) " + suffix,
     * with & only between entries.
     */
    public void complete() {
      StringBuilder builder = new StringBuilder();
      builder.append(patternLayoutPrefix).append(" (");

      for (int i = 0; i < contextKeys.size(); i++) {
        String contextKey = contextKeys.get(i);
        if (i > 0) {
          builder.append("&");
        }
        builder.append(contextKey).append("=%X{").append(contextKey).append("}");
      }

      builder.append(") ").append(patternLayoutSuffix);

      configure(logRoot, builder.toString(), retentionPeriod);
    }

    /**
     * Private, so instances come only from Timbersaw.customize().
     */
    private Customizer() {}
  }
}

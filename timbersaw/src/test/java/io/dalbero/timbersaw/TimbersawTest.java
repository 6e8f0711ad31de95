/*
 * Tests Timbersaw.customize() against a fresh temporary log root per test: console and file output
 * with context keys, redirection of System.err and java.util.logging, and deletion of aged files
 * on rollover. Standard out is captured once for the whole class. Every test reconfigures the
 * shared logger context with a fixed prefix and suffix, so each line reads "LEVEL logger (context)
 * message" and can be compared exactly.
 */
package io.dalbero.timbersaw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.logging.Level;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class TimbersawTest {

    /**
     * Static and shared by all tests, so it accumulates the console output of the whole class and
     * assertions check for containment rather than equality.
     */
    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();

    @TempDir
    Path logRoot;

    @BeforeAll
    static void captureConsole() {
        // Before the first complete(): a console manager keeps the System.out that it first finds.
        System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
    }

    /**
     * Between this prefix and suffix the layout prints the configured context keys in parentheses
     * as key=value joined by "&", or "()" when none are configured, as the expected strings show.
     */
    private Timbersaw.Customizer customize() {
        return Timbersaw.customize()
                .setLogRoot(logRoot.toString())
                .setPatternLayoutPrefix("%level %logger")
                .setPatternLayoutSuffix("%msg%n");
    }

    private List<String> lines(String file) throws IOException {
        return Files.readAllLines(logRoot.resolve(file));
    }

    /**
     * Backdates the modification time, so that retention sees the file as older or younger than
     * its period.
     */
    private Path fileAged(String name, Duration age) throws IOException {
        Path file = Files.createFile(logRoot.resolve(name));
        Files.setLastModifiedTime(file, FileTime.from(Instant.now().minus(age)));
        return file;
    }

    private String errorFile() {
        return "error/" + LocalDate.now() + ".log";
    }

    @Test
    void contextKeysReachConsoleAndFilesOnceEachAfterTwoCompletes() throws IOException {
        Timbersaw.Customizer customizer = customize().addContextKey("user").addContextKey("req");
        // Completing the same customizer twice must not duplicate appenders or context keys; the
        // indexOf and lastIndexOf comparison below catches an info line printed twice to the
        // console.
        customizer.complete();
        customizer.complete();
        ThreadContext.put("user", "alice");
        ThreadContext.put("req", "r1");
        Logger log = LogManager.getLogger("test.Jobs");
        log.info("info line");
        log.error("error line");
        ThreadContext.clearMap();

        String info = "INFO test.Jobs (user=alice&req=r1) info line";
        String error = "ERROR test.Jobs (user=alice&req=r1) error line";
        assertEquals(List.of(info, error), lines("info/latest.log"));
        // The error file receives only the ERROR line, while info/latest.log gets both.
        assertEquals(List.of(error), lines(errorFile()));
        String printed = console.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains(info) && printed.indexOf(info) == printed.lastIndexOf(info));
        assertTrue(printed.contains(error));
    }

    @Test
    void systemErrIsLoggedAtError() throws IOException {
        customize().complete();
        System.err.println("printed to err");

        // Output from System.err is logged under the logger name java.lang.System, with empty
        // context parentheses because no keys were added.
        assertEquals(List.of("ERROR java.lang.System () printed to err"), lines(errorFile()));
    }

    @Test
    void julRecordsReachLog4j() throws IOException {
        customize().complete();
        java.util.logging.Logger legacy = java.util.logging.Logger.getLogger("legacy.Module");
        legacy.warning("jul warning");
        // SEVERE arrives as ERROR with "{0}" already replaced by its parameter, and FINE produces
        // no line at all.
        legacy.log(Level.SEVERE, "jul severe {0}", "formatted");
        legacy.fine("jul fine");

        String severe = "ERROR legacy.Module () jul severe formatted";
        assertEquals(List.of("WARN legacy.Module () jul warning", severe), lines("info/latest.log"));
        assertEquals(List.of(severe), lines(errorFile()));
    }

    @Test
    void rolloverDeletesFilesOlderThanRetention() throws Exception {
        // One day of retention falls between the one-hour and three-day ages of the files created
        // below.
        customize().setRetentionPeriod(Duration.ofDays(1)).complete();
        LogManager.getLogger("test.Jobs").error("before rollover");
        List<Path> old = List.of(fileAged("info/old.log", Duration.ofDays(3)),
                fileAged("error/old.log", Duration.ofDays(3)));
        List<Path> young = List.of(fileAged("info/young.log", Duration.ofHours(1)),
                fileAged("error/young.log", Duration.ofHours(1)));

        // Forces a rollover on each rolling file appender of the root logger instead of waiting
        // for a scheduled one, which starts the deletion of old files.
        for (Appender appender : Timbersaw.getLoggerContext().getConfiguration().getRootLogger()
                .getAppenders().values()) {
            if (appender instanceof RollingRandomAccessFileAppender) {
                ((RollingRandomAccessFileAppender) appender).getManager().rollover();
            }
        }
        // The deletion runs asynchronously.
        for (int i = 0; i < 100 && old.stream().anyMatch(Files::exists); i++) {
            Thread.sleep(100);
        }

        old.forEach(file -> assertFalse(Files.exists(file), file.toString()));
        // Files younger than the period must survive, so the deletion is shown to go by age and
        // not to clear whole directories.
        young.forEach(file -> assertTrue(Files.exists(file), file.toString()));
    }
}

/*
 * Tests the metric lines appended to the day's metric file. One test checks the order of context
 * tags, writer tags, identifiers and fields; the other checks which write calls fail and that a
 * writer locks after one successful write. Each test tags its lines with a random run id, and
 * linesOfRun reads the file back filtered to that id, so earlier runs of the day do not disturb
 * the assertions.
 */
package io.dalbero.timbersaw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

final class MetricsTest {

    /**
     * Every run of the day appends to this file, so each test's lines carry its own run id.
     */
    private static final Path METRIC_FILE = Path.of("logs/metric/" + LocalDate.now() + ".log");

    /**
     * JUnit 5 by default builds a new instance for each test method, so every test gets its own
     * id.
     */
    private final String run = UUID.randomUUID().toString();

    @BeforeAll
    static void configure() {
        // Sets the root level to INFO, which metric lines are logged at.
        Timbersaw.auto();
    }

    /**
     * This run's lines, without their timestamps.
     */
    private List<String> linesOfRun() throws IOException {
        // Cutting at the first space turns "<timestamp> orders region=eu,..." into "orders
        // region=eu,...", which works only while the timestamp is a single token without spaces.
        return Files.readAllLines(METRIC_FILE).stream()
                .filter(line -> line.contains(run))
                .map(line -> line.substring(line.indexOf(' ') + 1))
                .collect(Collectors.toList());
    }

    @Test
    void writesContextThenWriterTagsAndFieldsAlsoAfterReconfiguration() throws IOException {
        // "shop" is set here and again on the writer below; the expected line has a single shop=s1
        // in second place, so the writer's value wins and region stays first.
        LoggingContext context = Timbersaw.context()
                .addTag("region", "eu")
                .addTag("shop", "ctx")
                .addIdentifier("req", run)
                .build();
        Metrics.getMetricWriter("orders", context)
                .addTag("shop", "s1")
                .addField("count", 3)
                .addField("ok", true)
                .write();
        Timbersaw.auto();
        Metrics.getMetricWriter("latency").addTag("run", run).addField("ms", 12L).write();

        // The expected shape is name, space, tags, space, then identifiers followed by fields in
        // one comma-joined list, as in "req=<run>,count=3,ok=true".
        assertEquals(List.of(
                "orders region=eu,shop=s1 req=" + run + ",count=3,ok=true",
                "latency run=" + run + " ms=12"), linesOfRun());
    }

    @Test
    void failedWriteLeavesWriterUsableAndSuccessfulWriteLocksIt() throws IOException {
        // An empty metric name is rejected on every attempt, not only the first.
        MetricWriter unnamed = Metrics.getMetricWriter("").addTag("run", run).addField("n", 1);
        assertThrows(IllegalArgumentException.class, unnamed::write);
        assertThrows(IllegalArgumentException.class, unnamed::write);

        MetricWriter writer = Metrics.getMetricWriter("rules");
        // A write with no tag fails, and so does one with a tag but no field; both are needed.
        assertThrows(IllegalArgumentException.class, writer::write);
        writer.addTag("run", run);
        assertThrows(IllegalArgumentException.class, writer::write);
        writer.addField("n", 1);
        writer.write();

        assertThrows(IllegalStateException.class, writer::write);
        assertThrows(IllegalStateException.class, () -> writer.addField("late", 2));
        assertEquals(List.of("rules run=" + run + " n=1"), linesOfRun());
    }
}

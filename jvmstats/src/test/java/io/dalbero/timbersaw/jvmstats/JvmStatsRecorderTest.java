package io.dalbero.timbersaw.jvmstats;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.dalbero.timbersaw.Timbersaw;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

final class JvmStatsRecorderTest {

    private static final Path METRIC_FILE = Path.of("logs/metric/" + LocalDate.now() + ".log");

    private static List<String> lines() throws IOException {
        return Files.exists(METRIC_FILE) ? Files.readAllLines(METRIC_FILE) : List.of();
    }

    @Test
    void writesJvmStatsAtOnceStartsOnlyOnceAndLetsTheJvmExit() throws Exception {
        Timbersaw.auto();
        int before = lines().size();

        JvmStatsRecorder recorder = JvmStatsRecorder.getInstance();
        recorder.run();
        assertThrows(IllegalStateException.class, recorder::run);

        // The first sample is written by the scheduler thread. Surefire's booter is the main class
        // here; INSTANCE_ID is set in this module's pom.
        String expected = "\\S+ jvm_stats main_class=ForkedBooter instance_id=test-instance,"
                + "max_memory=\\d+,allocated_memory=\\d+,free_memory=\\d+,active_threads=\\d+";
        for (int i = 0; i < 100 && lines().size() == before; i++) {
            Thread.sleep(100);
        }
        List<String> all = lines();
        List<String> added = all.subList(before, all.size());
        assertTrue(added.size() == 1 && added.get(0).matches(expected), added.toString());

        // Only daemon threads may stay besides this one, or a caller's main could never exit.
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .allMatch(thread -> thread.isDaemon() || thread == Thread.currentThread()));
    }
}

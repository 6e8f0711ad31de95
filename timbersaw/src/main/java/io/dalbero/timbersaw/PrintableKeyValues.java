package io.dalbero.timbersaw;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Key-value pairs in insertion order, printed as key=value joined by commas without spaces.
 */
@NotThreadSafe
final class PrintableKeyValues {

    private final Map<String, String> values;

    private PrintableKeyValues(Map<String, String> values) {
        this.values = values;
    }

    static PrintableKeyValues copy(Map<String, String> values) {
        return new PrintableKeyValues(new LinkedHashMap<>(values));
    }

    /**
     * A key already present gets the new value and keeps its first position.
     */
    PrintableKeyValues merge(Map<String, String> values) {
        this.values.putAll(values);
        return this;
    }

    boolean isEmpty() {
        return values.isEmpty();
    }

    String print() {
        return values.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining(","));
    }
}

/*
 * Holds two ordered string maps, tags and identifiers, which a Builder collects and build()
 * snapshots into a LoggingContext. A builder stays usable after build(): each call copies the
 * builder's current maps, so later addTag or addIdentifier calls change only the contexts built
 * afterwards.
 */
package io.dalbero.timbersaw;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Tags and identifiers that a metric line carries before the writer's own. Immutable once built;
 * both maps keep insertion order.
 */
@Immutable
public final class LoggingContext {

    /**
     * Shared context with no tags and no identifiers, which empty() returns each time instead of a
     * new object.
     */
    private static final LoggingContext EMPTY = new Builder().build();

    private final Map<String, String> tags;
    private final Map<String, String> identifiers;

    private LoggingContext(Map<String, String> tags, Map<String, String> identifiers) {
        // Copying before wrapping keeps later puts on the builder from showing through, and the
        // wrapper makes the returned maps reject writes.
        this.tags = Collections.unmodifiableMap(new LinkedHashMap<>(tags));
        this.identifiers = Collections.unmodifiableMap(new LinkedHashMap<>(identifiers));
    }

    public static LoggingContext empty() {
        return EMPTY;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public Map<String, String> getIdentifiers() {
        return identifiers;
    }

    /**
     * Obtained from Timbersaw.context().
     */
    @NotThreadSafe
    public static final class Builder {

        private final Map<String, String> tags = new LinkedHashMap<>();
        private final Map<String, String> identifiers = new LinkedHashMap<>();

        Builder() {
        }

        /**
         * A repeated key replaces the value but keeps the position of its first insertion, so
         * adding "shop" twice leaves one entry.
         */
        public Builder addTag(String key, String value) {
            tags.put(key, value);
            return this;
        }

        public Builder addIdentifier(String key, String value) {
            identifiers.put(key, value);
            return this;
        }

        public LoggingContext build() {
            return new LoggingContext(tags, identifiers);
        }
    }
}

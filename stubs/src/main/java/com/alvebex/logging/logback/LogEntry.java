/*
 * Stand-in for the maker's logging library (not available here): the labels and fields of one log
 * line, filled by the enhancers.
 */
package com.alvebex.logging.logback;

import java.util.Map;
import java.util.TreeMap;

public final class LogEntry {
  private final Map<String, String> labels;
  private final Map<String, Object> fields;

  private LogEntry(Builder builder) {
    this.labels = builder.labels;
    this.fields = builder.fields;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Map<String, String> labels() {
    return labels;
  }

  public Map<String, Object> fields() {
    return fields;
  }

  public static final class Builder {
    private final Map<String, String> labels = new TreeMap<>();
    private final Map<String, Object> fields = new TreeMap<>();

    public Builder addLabel(String key, String value) {
      if (value != null) {
        labels.put(key, value);
      }
      return this;
    }

    public Builder put(String key, Object value) {
      fields.put(key, value);
      return this;
    }

    public LogEntry build() {
      return new LogEntry(this);
    }
  }
}

/*
 * Stand-in for the maker's logging library (not available here): adds labels to each log entry.
 */
package com.alvebex.logging.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;

public interface LogEntryEnhancer {

  void enhance(LogEntry.Builder builder, ILoggingEvent event);
}

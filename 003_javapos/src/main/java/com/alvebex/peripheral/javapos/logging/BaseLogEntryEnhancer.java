/*
 * Tags each log entry with a fixed log name and a Boot-Trace-Id label. The label's random UUID is
 * picked once when the class loads, so every entry from one run shares it.
 */
package com.alvebex.peripheral.javapos.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.alvebex.logging.logback.LogEntry;
import com.alvebex.logging.logback.LogEntryEnhancer;

import java.util.UUID;

public class BaseLogEntryEnhancer implements LogEntryEnhancer {

  private static final String BOOT_TRACE_ID = UUID.randomUUID().toString();

  public void enhance(LogEntry.Builder builder, ILoggingEvent ev) {
    builder.put("log_name", "edge-peripheral-service");
    builder.addLabel("Boot-Trace-Id", BOOT_TRACE_ID);
  }
}

/*
 * Stand-in for the maker's logging library (not available here): request labels kept in the MDC
 * while open; close restores what the MDC held before.
 */
package com.alvebex.logging;

import java.util.HashMap;
import java.util.Map;
import org.slf4j.MDC;

public final class LogLabels implements AutoCloseable {
  private final Map<String, String> previous = new HashMap<>();

  private LogLabels() {}

  public static LogLabels labels() {
    return new LogLabels();
  }

  private LogLabels put(String key, String value) {
    previous.putIfAbsent(key, MDC.get(key));
    MDC.put(key, value);
    return this;
  }

  public LogLabels correlationId(String value) {
    return put("Correlation-Id", value);
  }

  public LogLabels tenantId(String value) {
    return put("Tenant-Id", value);
  }

  public LogLabels countryCode(String value) {
    return put("Country-Code", value);
  }

  public LogLabels businessUnitId(String value) {
    return put("Business-Unit-Id", value);
  }

  public LogLabels workstationId(String value) {
    return put("Workstation-Id", value);
  }

  public LogLabels sessionId(String value) {
    return put("Session-Id", value);
  }

  public LogLabels deviceType(String value) {
    return put("Device-Type", value);
  }

  @Override
  public void close() {
    previous.forEach(
        (key, value) -> {
          if (value == null) {
            MDC.remove(key);
          } else {
            MDC.put(key, value);
          }
        });
  }
}

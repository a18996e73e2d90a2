/*
 * Stand-in for the maker's logging library (not available here): sets logback up in code with one
 * console appender that writes the MDC and the enhancers' labels on each line, behind the filters.
 */
package com.alvebex.logging.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.CoreConstants;
import ch.qos.logback.core.LayoutBase;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;
import ch.qos.logback.core.filter.Filter;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogConfigurer {

  private LogConfigurer() {}

  public static void configure(
      List<? extends Filter<ILoggingEvent>> filters, List<LogEntryEnhancer> enhancers) {
    var context = (LoggerContext) LoggerFactory.getILoggerFactory();
    context.reset();

    var layout = new EntryLayout(enhancers);
    layout.setContext(context);
    layout.start();
    var encoder = new LayoutWrappingEncoder<ILoggingEvent>();
    encoder.setContext(context);
    encoder.setLayout(layout);
    encoder.start();

    var appender = new ConsoleAppender<ILoggingEvent>();
    appender.setContext(context);
    appender.setName("console");
    appender.setEncoder(encoder);
    filters.forEach(appender::addFilter);
    appender.start();

    var root = context.getLogger(Logger.ROOT_LOGGER_NAME);
    root.setLevel(Level.DEBUG);
    root.addAppender(appender);
    context.getLogger("io.grpc").setLevel(Level.INFO);
  }

  private static final class EntryLayout extends LayoutBase<ILoggingEvent> {
    private static final DateTimeFormatter TIME =
        DateTimeFormatter.ofPattern("HH:mm:ss.SSS").withZone(ZoneId.systemDefault());
    private final List<LogEntryEnhancer> enhancers;

    EntryLayout(List<LogEntryEnhancer> enhancers) {
      this.enhancers = enhancers;
    }

    @Override
    public String doLayout(ILoggingEvent event) {
      var builder = LogEntry.builder();
      event.getMDCPropertyMap().forEach(builder::addLabel);
      enhancers.forEach(enhancer -> enhancer.enhance(builder, event));
      var entry = builder.build();
      var line =
          new StringBuilder()
              .append(TIME.format(Instant.ofEpochMilli(event.getTimeStamp())))
              .append(' ')
              .append(String.format("%-5s", event.getLevel()))
              .append(" [")
              .append(event.getThreadName())
              .append("] ")
              .append(event.getLoggerName())
              .append(' ')
              .append(entry.labels())
              .append(" - ")
              .append(event.getFormattedMessage())
              .append(CoreConstants.LINE_SEPARATOR);
      if (event.getThrowableProxy() != null) {
        line.append(ThrowableProxyUtil.asString(event.getThrowableProxy()))
            .append(CoreConstants.LINE_SEPARATOR);
      }
      return line.toString();
    }
  }
}

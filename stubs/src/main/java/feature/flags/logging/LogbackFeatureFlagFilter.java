/*
 * Stand-in for the maker's feature-flag library (not available here): drops log events below the
 * level that the flag names.
 */
package feature.flags.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;
import feature.flags.AbstractFeatureFlag;

public class LogbackFeatureFlagFilter extends Filter<ILoggingEvent> {
  private final AbstractFeatureFlag<String> levelFlag;

  public LogbackFeatureFlagFilter(AbstractFeatureFlag<String> levelFlag) {
    this.levelFlag = levelFlag;
  }

  @Override
  public FilterReply decide(ILoggingEvent event) {
    Level threshold = Level.toLevel(levelFlag.getValue(), Level.DEBUG);
    return event.getLevel().isGreaterOrEqual(threshold) ? FilterReply.NEUTRAL : FilterReply.DENY;
  }
}

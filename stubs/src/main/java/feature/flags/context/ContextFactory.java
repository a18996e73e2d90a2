/*
 * Stand-in for the maker's feature-flag library (not available here): gives the context flags are
 * evaluated in.
 */
package feature.flags.context;

import java.util.function.Supplier;

public final class ContextFactory {
  private final Supplier<Context> current;

  public ContextFactory(Supplier<Context> current) {
    this.current = current;
  }

  public Context current() {
    return current.get();
  }

  public static Context buildContext(String tenantId, Token token) {
    return new Context(tenantId, token);
  }
}

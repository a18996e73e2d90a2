/*
 * Stand-in for the maker's feature-flag library (not available here): who a flag is evaluated for.
 */
package feature.flags.context;

public record Context(String tenantId, Token token) {

  /** The process itself, with no tenant. */
  public static final Context SYSTEM = new Context(null, Token.of(null));

  public String getTenantId() {
    return tenantId;
  }
}

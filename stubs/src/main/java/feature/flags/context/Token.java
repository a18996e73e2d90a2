/*
 * Stand-in for the maker's feature-flag library (not available here): a caller's access token.
 */
package feature.flags.context;

public record Token(String value) {

  public static Token of(String value) {
    return new Token(value);
  }
}

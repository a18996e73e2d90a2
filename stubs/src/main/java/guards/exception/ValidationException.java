/*
 * Stand-in for the maker's validation library (not available here): a failed check, with its
 * message built by MessageFormat from the pattern and arguments.
 */
package guards.exception;

import java.text.MessageFormat;

public class ValidationException extends RuntimeException {

  public ValidationException(String pattern, Object... args) {
    super(MessageFormat.format(pattern, args));
  }
}

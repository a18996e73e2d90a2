package com.alvebex.peripheral.javapos;

import java.util.function.Function;

/** A configuration value read from the environment. */
public interface EnvConfig {

  /**
   * The current value.
   *
   * @return configured value
   */
  String read();

  /**
   * Read current value as an integer.
   *
   * @return current configured value as an integer.
   */
  default int readInt() {
    // Throws NumberFormatException when the value is not a decimal integer, e.g. "5s".
    return Integer.parseInt(read());
  }

  /**
   * Read the current value and convert to the right type.
   *
   * @param converter the handler to convert the value
   * @param <T> the type to return
   * @return the converted value
   */
  default <T> T read(Function<String, T> converter) {
    // The converter gets the raw string and must handle formats it does not accept.
    return converter.apply(read());
  }
}

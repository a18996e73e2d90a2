package com.alvebex.peripheral.javapos;

import java.util.function.Function;

/** Environment configuration reader. */
public interface EnvConfig {

  /**
   * Read environment property.
   *
   * @return String.
   */
  String read();

  /**
   * Read environment property as int.
   *
   * @return int.
   */
  default int readInt() {
    // Throws NumberFormatException when the value is absent or not a decimal int.
    return Integer.parseInt(read());
  }

  /**
   * Read environment property as boolean.
   *
   * @return boolean.
   */
  default boolean readBoolean() {
    // Only "true", in any letter case, reads as true; anything else, including null, is false.
    return Boolean.parseBoolean(read());
  }

  /**
   * Read and convert environment property to any type T.
   *
   * @param converter converter function.
   * @return T.
   * @param <T> any type.
   */
  default <T> T read(Function<String, T> converter) {
    return converter.apply(read());
  }
}

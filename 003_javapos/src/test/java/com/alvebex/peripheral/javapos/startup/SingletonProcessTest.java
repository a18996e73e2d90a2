package com.alvebex.peripheral.javapos.startup;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** A second connector process is refused while the first runs. */
class SingletonProcessTest {

  /** The second process: takes the lock the way the application does. */
  public static void main(String[] args) {
    SingletonProcess.enforce();
  }

  @Test
  void secondInstanceIsRefused() throws Exception {
    SingletonProcess.enforce();
    var java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    var second =
        new ProcessBuilder(
                java, "-cp", System.getProperty("java.class.path"), getClass().getName())
            .redirectErrorStream(true)
            .start();
    assertTrue(second.waitFor(30, TimeUnit.SECONDS));
    String output = new String(second.getInputStream().readAllBytes());
    assertNotEquals(0, second.exitValue());
    assertTrue(output.contains("Another instance is already running"), output);
  }
}

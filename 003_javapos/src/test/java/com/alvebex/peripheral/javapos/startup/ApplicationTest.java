/*
 * Starts the real Application in child JVMs against an in-process gRPC server built from
 * DeviceHosts. One connector must open the printer, drawer and belt streams with the workstation
 * id from its environment, while a second one must exit non-zero with a message about another
 * instance. The children take their configuration only from environment variables, and both use
 * the test's temporary folder as java.io.tmpdir.
 */
package com.alvebex.peripheral.javapos.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvebex.peripheral.javapos.DeviceHosts;
import io.grpc.ServerBuilder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The connector process opens all three streams, and a second one on the machine is refused. */
class ApplicationTest {

  /** Starts the connector; what it prints goes to the file of that name in tmp. */
  private static Process start(int hostPort, Path tmp, String log) throws Exception {
    var java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    // Output goes to a file rather than a pipe, so the child never blocks on a full pipe buffer.
    // Stderr is merged in, so the refusal message is in the log whichever stream prints it.
    var builder =
        new ProcessBuilder(
                java,
                "-Djava.io.tmpdir=" + tmp,
                "-cp",
                System.getProperty("java.class.path"),
                Application.class.getName())
            .redirectErrorStream(true)
            .redirectOutput(tmp.resolve(log).toFile());
    var env = builder.environment();
    env.put("PERIPHERAL_HOST", "localhost:" + hostPort);
    env.put("TENANT_ID", "t1");
    env.put("COUNTRY_CODE", "SE");
    env.put("BUSINESS_UNIT_ID", "bu1");
    env.put("WORKSTATION_ID", "ws1");
    env.put("PRINTER_LOGICAL_NAME", "mock");
    env.put("DRAWER_LOGICAL_NAME", "mock");
    env.put("CONVEYOR_BELT_LOGICAL_NAME", "Belt");
    return builder.start();
  }

  @Test
  void opensEveryStreamAndRefusesASecondInstance(@TempDir Path tmp) throws Exception {
    var hosts = new DeviceHosts();
    var host =
        hosts.serve(ServerBuilder.forPort(0))
            .build()
            .start();
    var first = start(host.getPort(), tmp, "first.log");
    try {
      // A first message that is not a Connect would give an empty workstation id and fail here.
      // The second instance starts only after all three streams have connected, so the first is
      // surely running by then.
      assertEquals("ws1", hosts.printer.next().getConnect().getWorkstationId());
      assertEquals("ws1", hosts.drawer.next().getConnect().getWorkstationId());
      assertEquals("ws1", hosts.belt.next().getConnect().getWorkstationId());

      var second = start(host.getPort(), tmp, "second.log");
      // waitFor returns false after 30 seconds, so a second instance that keeps running fails the
      // test instead of hanging it.
      assertTrue(second.waitFor(30, TimeUnit.SECONDS));
      String output = Files.readString(tmp.resolve("second.log"));
      assertNotEquals(0, second.exitValue());
      assertTrue(output.contains("Another instance is already running"), output);
    } finally {
      // Runs even when an assertion fails, so neither the first connector nor the server outlives
      // the test.
      first.destroy();
      first.waitFor(20, TimeUnit.SECONDS);
      host.shutdownNow();
    }
  }
}

package com.alvebex.peripheral.javapos.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvebex.device.protobuf.belt.v1.ConveyorBeltInput;
import com.alvebex.device.protobuf.belt.v1.ConveyorBeltOutput;
import com.alvebex.device.protobuf.belt.v1.ConveyorBeltServiceGrpc;
import com.alvebex.peripheral.javapos.TestHost;
import io.grpc.ServerBuilder;
import io.grpc.stub.StreamObserver;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerInput;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerOutput;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerServiceGrpc;
import peripheral.grpc.proto.printer.v1.PrinterInput;
import peripheral.grpc.proto.printer.v1.PrinterOutput;
import peripheral.grpc.proto.printer.v1.PrinterServiceGrpc;

/** The connector process opens all three streams, and a second one on the machine is refused. */
class ApplicationTest {

  /** Starts the connector; what it prints goes to the file of that name in tmp. */
  private static Process start(int hostPort, Path tmp, String log) throws Exception {
    var java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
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
    var printer = new TestHost<PrinterInput, PrinterOutput>();
    var drawer = new TestHost<CashDrawerInput, CashDrawerOutput>();
    var belt = new TestHost<ConveyorBeltInput, ConveyorBeltOutput>();
    var host =
        ServerBuilder.forPort(0)
            .addService(
                new PrinterServiceGrpc.PrinterServiceImplBase() {
                  @Override
                  public StreamObserver<PrinterOutput> printerStream(
                      StreamObserver<PrinterInput> out) {
                    return printer.accept(out);
                  }
                })
            .addService(
                new CashDrawerServiceGrpc.CashDrawerServiceImplBase() {
                  @Override
                  public StreamObserver<CashDrawerOutput> cashDrawerStream(
                      StreamObserver<CashDrawerInput> out) {
                    return drawer.accept(out);
                  }
                })
            .addService(
                new ConveyorBeltServiceGrpc.ConveyorBeltServiceImplBase() {
                  @Override
                  public StreamObserver<ConveyorBeltOutput> conveyorBeltStream(
                      StreamObserver<ConveyorBeltInput> out) {
                    return belt.accept(out);
                  }
                })
            .build()
            .start();
    var first = start(host.getPort(), tmp, "first.log");
    try {
      assertEquals("ws1", printer.next().getConnect().getWorkstationId());
      assertEquals("ws1", drawer.next().getConnect().getWorkstationId());
      assertEquals("ws1", belt.next().getConnect().getWorkstationId());

      var second = start(host.getPort(), tmp, "second.log");
      assertTrue(second.waitFor(30, TimeUnit.SECONDS));
      String output = Files.readString(tmp.resolve("second.log"));
      assertNotEquals(0, second.exitValue());
      assertTrue(output.contains("Another instance is already running"), output);
    } finally {
      first.destroy();
      first.waitFor(20, TimeUnit.SECONDS);
      host.shutdownNow();
    }
  }
}

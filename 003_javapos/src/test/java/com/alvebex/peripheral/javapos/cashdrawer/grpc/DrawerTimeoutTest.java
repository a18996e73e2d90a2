/*
 * Builds a one-off in-process host around a drawer whose openDrawer blocks on a latch, then times
 * how long GrpcCashDrawerService takes to answer an open request. The reply must echo the
 * correlation id and carry DEVICE_TIMEOUT within a window around seven seconds. The finally block
 * counts down the latch first, so the blocked device call can return before the service, channel
 * and server shut down.
 */
package com.alvebex.peripheral.javapos.cashdrawer.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvebex.peripheral.javapos.TestHost;
import com.alvebex.peripheral.javapos.cashdrawer.CashDrawerMock;
import com.alvebex.peripheral.javapos.cashdrawer.DefaultCashDrawerService;
import grpc.connector.ClientCredentials;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.StreamObserver;
import java.util.concurrent.CountDownLatch;
import jpos.JposException;
import org.junit.jupiter.api.Test;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerInput;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerOutput;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerServiceGrpc;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerStatus;
import peripheral.grpc.proto.cashdrawer.v1.Header;

/** A drawer that does not answer gets DEVICE_TIMEOUT after 7 s. */
class DrawerTimeoutTest {

  @Test
  void hangingDrawerAnswersDeviceTimeoutAfterSevenSeconds() throws Exception {
    var release = new CountDownLatch(1);
    var hanging =
        new CashDrawerMock() {
          @Override
          public void openDrawer() throws JposException {
            // Blocks until the finally block counts down. An interrupt also ends the wait, and the
            // interrupt flag is set again afterwards.
            try {
              release.await();
            } catch (InterruptedException e) {
              Thread.currentThread().interrupt();
            }
          }
        };
    var host = new TestHost<CashDrawerInput, CashDrawerOutput>();
    String name = InProcessServerBuilder.generateName();
    var server =
        InProcessServerBuilder.forName(name)
            .addService(
                new CashDrawerServiceGrpc.CashDrawerServiceImplBase() {
                  @Override
                  public StreamObserver<CashDrawerOutput> cashDrawerStream(
                      StreamObserver<CashDrawerInput> out) {
                    return host.accept(out);
                  }
                })
            .build()
            .start();
    var channel = InProcessChannelBuilder.forName(name).build();
    // This constructor takes the registry and drawer service explicitly, so the hanging mock is
    // used rather than a device chosen by logical name.
    var service =
        new GrpcCashDrawerService(
            channel,
            new ClientCredentials("t", "SE", "b", "w", null),
            new CashDrawerHandlersRegistry(),
            new DefaultCashDrawerService(hanging));
    try {
      // Drains the connect message so that the ask below returns the reply to the open request.
      host.next();
      long start = System.nanoTime();
      var out =
          host.ask(
              CashDrawerInput.newBuilder()
                  .setOpenDrawer(
                      CashDrawerInput.OpenDrawer.newBuilder()
                          .setHeader(Header.newBuilder().setCorrelationId("slow")))
                  .build());
      long millis = (System.nanoTime() - start) / 1_000_000;
      assertEquals("slow", out.getOpenDrawer().getCorrelationId());
      assertEquals(
          CashDrawerStatus.StatusCode.DEVICE_TIMEOUT, out.getOpenDrawer().getStatus().getStatus());
      // The window runs from 6.9 s to 9.5 s, so small timing jitter around 7 s still passes. If no
      // reply came within the 10 s of next, out would be null and the first assert above would
      // fail first.
      assertTrue(millis >= 6_900 && millis < 9_500, "answered after " + millis + " ms");
    } finally {
      release.countDown();
      service.close();
      channel.shutdownNow();
      server.shutdownNow();
    }
  }
}

/*
 * Starts a connector and checks both streams. The process's first command-stream message must be a
 * connect request carrying the test source, and the notification stream it serves must answer an
 * exchange request.
 */
package com.alvebex.peripheral.cashchanger.cashguard.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvebex.device.protobuf.cashchanger.v1.ConnectRequest;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.ExchangeRequest;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.ToServerNotificationMessage;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The connector announces itself on the command stream and serves the notification stream. */
class CashGuardStartupTest {

  @Test
  void announcesItselfAndServesNotifications(@TempDir Path dir) throws Exception {
    try (var connector = new RunningConnector(dir).start(Map.of())) {
      var connect = connector.commands.next();
      assertTrue(connect.hasConnectRequest(), connect.toString());
      assertEquals(RunningConnector.SOURCE, connect.getConnectRequest().getSource());
      // The startup log line shows the application has finished starting before the client opens
      // the notification stream.
      assertTrue(connector.logged("Application started in", 10));

      connector.openNotifications();
      // The connect message goes first, then the exchange is asked for. The reply is matched on
      // the inner correlation id x1, and the collected log is printed if it differs.
      connector.notifications.send(
          ToServerNotificationMessage.newBuilder()
              .setCorrelationId("n1")
              .setConnectRequest(ConnectRequest.newBuilder().setSource(RunningConnector.SOURCE))
              .build());
      var reply =
          connector.notifications.ask(
              ToServerNotificationMessage.newBuilder()
                  .setCorrelationId("n2")
                  .setExchangeRequest(
                      ExchangeRequest.newBuilder()
                          .setCorrelationId("x1")
                          .setSessionId("none")
                          .setSource(RunningConnector.SOURCE))
                  .build());
      assertEquals("x1", reply.getCorrelationId(), String.join("\n", connector.log));
    }
  }
}

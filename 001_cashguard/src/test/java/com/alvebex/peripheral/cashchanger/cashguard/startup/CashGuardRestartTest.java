/*
 * Each test starts its own connector in a fresh temp directory, so nothing carries over from
 * CashGuardJobsTest. Its static ask and message builders are reused here. The tests cover login
 * falling back to a local device config, recovery of an unfinished order after the process stops,
 * and a dev-mode test run that ends by itself.
 */
package com.alvebex.peripheral.cashchanger.cashguard.startup;

import static com.alvebex.peripheral.cashchanger.cashguard.startup.CashGuardJobsTest.ask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvebex.device.protobuf.cashchanger.v1.AcceptPaidInResponse;
import com.alvebex.device.protobuf.cashchanger.v1.LoginResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What happens across starts of the connector: configuration, recovery, dev mode and test runs. */
class CashGuardRestartTest {

  @Test
  void loginUsesTheLocalConfigurationWhenTheServerHasNone(@TempDir Path dir) throws Exception {
    try (var connector = new RunningConnector(dir).start(Map.of())) {
      // Waits for the connect announcement before sending any command.
      connector.commands.next();
      var refused = ask(connector, CashGuardJobsTest.login("no-config")).getLoginResponse();
      // With no CCC file and no local config file, login is refused with ERROR.
      assertEquals(LoginResponse.ResultCode.ERROR, refused.getResultCode());

      // Writing the device config into CONFIG_DIR by hand is enough for the next login on the same
      // process to succeed.
      Files.writeString(dir.resolve("config").resolve("SE-bu1-ws1.config"), "Type:RS232;Name:COM2");
      var reply = ask(connector, CashGuardJobsTest.login("local-config")).getLoginResponse();
      assertEquals(LoginResponse.ResultCode.OK, reply.getResultCode());
    }
  }

  @Test
  void restartMidSessionRecoversAndReportsTheLostOrder(@TempDir Path dir) throws Exception {
    Files.createDirectories(dir.resolve("config"));
    Files.writeString(dir.resolve("config").resolve("SE-bu1-ws1.config"), "Type:RS232;Name:COM2");
    try (var first = new RunningConnector(dir).start(Map.of())) {
      first.commands.next();
      ask(first, CashGuardJobsTest.login("login-1"));
      ask(first, CashGuardJobsTest.enablePayIn("enable-1"));
      first.customer("insert 3000");
      // Waits for the status log line, so the insert has reached the connector before the paid-in
      // amount is accepted.
      assertTrue(first.logged("Received status event", 10));
      var paid = ask(first, CashGuardJobsTest.acceptPaidIn("accept-1", 3000, 3000));
      assertEquals(
          AcceptPaidInResponse.ResultCode.OK, paid.getAcceptPaidInResponse().getResultCode());
    }
    // Closing the first process leaves a recovery file in its working directory, run.
    assertTrue(Files.exists(dir.resolve("run").resolve("cashguard-recovery.json")));

    try (var second = new RunningConnector(dir).start(Map.of())) {
      second.commands.next();
      assertTrue(second.logged("State recovered successfully with sessionId: S1", 10));
      // Logging in with a new session S2, while S1's order has been recovered, answers
      // UNEXPECTED_LOGIN. The reply carries the 3000 deposited earlier, shown in the text as 30.0
      // SEK.
      var reply = ask(second, CashGuardJobsTest.login("login-2", "S2")).getLoginResponse();
      assertEquals(LoginResponse.ResultCode.UNEXPECTED_LOGIN, reply.getResultCode());
      assertEquals(3000, reply.getAmountDepositedInLostOrder());
      assertEquals(
          "Logged in with an unfinished earlier order: deposited 30.0 SEK, dispensed 0.0 SEK",
          reply.getResultText());
    }
  }

  @Test
  void devModeLogLevelAndTestRunEndTheProcessAfterTenSeconds(@TempDir Path dir) throws Exception {
    try (var connector =
        new RunningConnector(dir).start(Map.of("DEV_MODE", "true", "TEST_RUN", "1"))) {
      // TEST_RUN makes the process end on its own. The checks are that it ran about ten seconds (9
      // allows for whole-second truncation), exited with 0, closed its device connection and,
      // despite DEV_MODE, logged no DEBUG lines.
      long start = System.nanoTime();
      assertTrue(connector.process().waitFor(30, TimeUnit.SECONDS));
      long seconds = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - start);
      assertEquals(0, connector.process().exitValue());
      assertTrue(seconds >= 9, "ended after " + seconds + " s");
      assertTrue(connector.logged("Test run completed after 10s", 1));
      assertTrue(connector.logged("Close gRPC cashchanger device connection", 1));
      assertFalse(connector.log.stream().anyMatch(line -> line.contains(" DEBUG ")));
    }
  }
}

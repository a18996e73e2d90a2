/*
 * Drives one cashier session end to end against a connector process that is started once for the
 * whole class. The tests run in @Order, and each one depends on the device state left by the ones
 * before it. start writes a CCC file, launches the process, waits for its connect message, opens
 * the notification stream and sends a connect there. Commands go through ask, which resends the
 * same command until the reply no longer reports IN_PROGRESS. Notifications are read through
 * notification, which discards unmatched messages for up to 15 seconds. The customer's actions are
 * typed into the process's standard input.
 */
package com.alvebex.peripheral.cashchanger.cashguard.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvebex.device.protobuf.cashchanger.v1.AcceptPaidInRequest;
import com.alvebex.device.protobuf.cashchanger.v1.AcceptPaidInResponse;
import com.alvebex.device.protobuf.cashchanger.v1.ConnectRequest;
import com.alvebex.device.protobuf.cashchanger.v1.DisablePayInEvent;
import com.alvebex.device.protobuf.cashchanger.v1.EnablePayInEvent;
import com.alvebex.device.protobuf.cashchanger.v1.LoginRequest;
import com.alvebex.device.protobuf.cashchanger.v1.LoginResponse;
import com.alvebex.device.protobuf.cashchanger.v1.LogoutRequest;
import com.alvebex.device.protobuf.cashchanger.v1.LogoutResponse;
import com.alvebex.device.protobuf.cashchanger.v1.PayOutRequest;
import com.alvebex.device.protobuf.cashchanger.v1.PayOutResponse;
import com.alvebex.device.protobuf.cashchanger.v1.ToClientMessage;
import com.alvebex.device.protobuf.cashchanger.v1.ToServerMessage;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.CancelExchangeRequest;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.CancelExchangeResponse;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.CashLevelWarningItem;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.ExchangeRequest;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.ExchangeResponse;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.RegretRequest;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.RegretResponse;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.ToClientNotificationMessage;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.ToServerNotificationMessage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * One cashier session through the connector process, as the host and the customer drive it: each
 * command is repeated with its correlation id until its result is final.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CashGuardJobsTest {
  /**
   * The session id every command builder uses, unless login is given another.
   */
  static final String SESSION = "S1";

  @TempDir static Path dir;
  static RunningConnector connector;

  @BeforeAll
  static void start() throws Exception {
    // The file name joins the tenant, business unit and workstation that RunningConnector puts in
    // the environment (t1, bu1, ws1). Test 1 expects the COM1 address from this file to appear in
    // the written device config.
    var ccc = dir.resolve("ccc").resolve("cpy.hps-cashchanger-cashguard.v1");
    Files.createDirectories(ccc);
    Files.writeString(ccc.resolve("t1-bu1-ws1.json"), "{\"deviceAddress\":\"COM1\"}");
    connector = new RunningConnector(dir).start(Map.of());
    // The first message on the command stream is the connector's announcement, so waiting for it
    // shows the process is up before the notification stream is opened.
    assertNotNull(connector.commands.next());
    connector.openNotifications();
    // A connect message goes out on the notification stream first, before the exchange, cancel and
    // regret requests of later tests.
    connector.notifications.send(
        ToServerNotificationMessage.newBuilder()
            .setCorrelationId("connect")
            .setConnectRequest(ConnectRequest.newBuilder().setSource(RunningConnector.SOURCE))
            .build());
  }

  @AfterAll
  static void stop() throws Exception {
    // Stops the child process and then the command host; JUnit then clears the temp directory.
    connector.close();
  }

  /** Sends the command, then repeats it while the answer is IN_PROGRESS. */
  static ToServerMessage ask(ToClientMessage command) throws Exception {
    // Uses the class's shared connector. The two-argument form lets other test classes pass their
    // own connector.
    return ask(connector, command);
  }

  static ToServerMessage ask(RunningConnector connector, ToClientMessage command)
      throws Exception {
    // IN_PROGRESS is detected in the text form of the reply, which works for every response type
    // without unpacking it. The same command, with the same correlation id, is resent every 200
    // ms.
    var reply = connector.commands.ask(command);
    // The loop also stops on a null reply, which then fails the assertion below instead of being
    // resent.
    while (reply != null && reply.toString().contains("result_code: IN_PROGRESS")) {
      Thread.sleep(200);
      reply = connector.commands.ask(command);
    }
    assertNotNull(reply, "no answer to " + command);
    return reply;
  }

  /** The next notification that matches, skipping the others. */
  static ToClientNotificationMessage notification(Predicate<ToClientNotificationMessage> wanted)
      throws Exception {
    // The 15-second deadline covers the whole search, not each read. A null from next is skipped,
    // and the loop reads again.
    long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
    while (System.nanoTime() < end) {
      var next = connector.notifications.next();
      if (next != null && wanted.test(next)) {
        return next;
      }
    }
    throw new AssertionError("notification not received");
  }

  /**
   * Starts a notification-stream message with its envelope id; the caller adds the request and
   * builds it.
   */
  static ToServerNotificationMessage.Builder toNotifications(String id) {
    return ToServerNotificationMessage.newBuilder().setCorrelationId(id);
  }

  static ToClientMessage login(String id) {
    return login(id, SESSION);
  }

  /**
   * Sets the id both on the envelope and inside the request. Every login uses cashier 42, currency
   * SEK and language en, and only the session varies.
   */
  static ToClientMessage login(String id, String session) {
    return ToClientMessage.newBuilder()
        .setCorrelationId(id)
        .setLoginRequest(
            LoginRequest.newBuilder()
                .setCorrelationId(id)
                .setSessionId(session)
                .setSource(RunningConnector.SOURCE)
                .setCashierId("42")
                .setCurrency("SEK")
                .setUserLanguage("en"))
        .build();
  }

  /**
   * Enables pay-in for the fixed session, with the same id on the envelope and the event.
   */
  static ToClientMessage enablePayIn(String id) {
    return ToClientMessage.newBuilder()
        .setCorrelationId(id)
        .setEnablePayInEvent(
            EnablePayInEvent.newBuilder()
                .setCorrelationId(id)
                .setSessionId(SESSION)
                .setSource(RunningConnector.SOURCE))
        .build();
  }

  static ToClientMessage disablePayIn(String id) {
    return ToClientMessage.newBuilder()
        .setCorrelationId(id)
        .setDisablePayInEvent(
            DisablePayInEvent.newBuilder()
                .setCorrelationId(id)
                .setSessionId(SESSION)
                .setSource(RunningConnector.SOURCE))
        .build();
  }

  /**
   * requested and due are in minor units, so 5000 is the 50.00 in test 4's arithmetic. The
   * transaction id is derived from the correlation id.
   */
  static ToClientMessage acceptPaidIn(String id, int requested, int due) {
    return ToClientMessage.newBuilder()
        .setCorrelationId(id)
        .setAcceptPaidInRequest(
            AcceptPaidInRequest.newBuilder()
                .setCorrelationId(id)
                .setSessionId(SESSION)
                .setSource(RunningConnector.SOURCE)
                .setAmountRequested(requested)
                .setAmountDue(due)
                .setTransactionId("tx-" + id))
        .build();
  }

  /**
   * amount is in minor units, as in acceptPaidIn, and the transaction id is again derived from the
   * correlation id.
   */
  static ToClientMessage payOut(String id, int amount) {
    return ToClientMessage.newBuilder()
        .setCorrelationId(id)
        .setPayOutRequest(
            PayOutRequest.newBuilder()
                .setCorrelationId(id)
                .setSessionId(SESSION)
                .setSource(RunningConnector.SOURCE)
                .setAmountToDispense(amount)
                .setTransactionId("tx-" + id))
        .build();
  }

  @Test
  @Order(1)
  void loginWithTheConfigurationServersConfiguration() throws Exception {
    // Login runs with the CCC file from start. The connector must turn its address COM1 into
    // Type:RS232;Name:COM1 in a file named by country, business unit and workstation.
    var reply = ask(login("login-1")).getLoginResponse();
    assertEquals(LoginResponse.ResultCode.OK, reply.getResultCode());
    assertEquals("OK", reply.getResultText());
    assertEquals(
        "Type:RS232;Name:COM1", Files.readString(dir.resolve("config").resolve("SE-bu1-ws1.config")));
  }

  @Test
  @Order(2)
  void enablePayInThenInsertedCashIsAnnounced() throws Exception {
    // Pay-in must be enabled before the customer inserts cash. The 5000 typed next comes back as
    // the running amount in SEK.
    var reply = ask(enablePayIn("enable-1"));
    assertEquals("OK", reply.getEnablePayInEventResponse().getResultText());
    connector.customer("insert 5000");
    var update = notification(ToClientNotificationMessage::hasAmountUpdateEvent);
    assertEquals(5000, update.getAmountUpdateEvent().getAmount());
    assertEquals("SEK", update.getAmountUpdateEvent().getCurrency());
  }

  @Test
  @Order(3)
  void acceptPaidInDepositsTheInsertedCash() throws Exception {
    // Accepts exactly the 5000 inserted in test 2, so the inserted and deposited amounts both
    // equal it.
    var reply = ask(acceptPaidIn("accept-1", 5000, 5000)).getAcceptPaidInResponse();
    assertEquals(AcceptPaidInResponse.ResultCode.OK, reply.getResultCode());
    assertEquals(5000, reply.getAmountInserted());
    assertEquals(5000, reply.getAmountDeposited());
  }

  @Test
  @Order(4)
  void payOutIsPaidOrDeclinedWithTheMissingAmount() throws Exception {
    // Paying out 2000 (20.00) succeeds and lowers the float to the 530.00 noted below.
    var paid = ask(payOut("payout-1", 2000)).getPayOutResponse();
    assertEquals(PayOutResponse.ResultCode.OK, paid.getResultCode());
    // the float holds 500.00 + 50.00 - 20.00 = 530.00
    var declined = ask(payOut("payout-2", 60000)).getPayOutResponse();
    assertEquals(PayOutResponse.ResultCode.DECLINED, declined.getResultCode());
    // Asking for 60000 against 53000 leaves 60000 - 53000 = 7000 minor units missing, which the
    // text shows as 70.0 SEK.
    assertEquals(7000, declined.getMissingAmount());
    assertEquals("Not enough cash to pay back: 70.0 SEK missing", declined.getResultText());
  }

  @Test
  @Order(5)
  void disablePayInReleasesTheCashLevelWarnings() throws Exception {
    // Re-enables pay-in, then types two warning lines, each with a denomination, a level and a
    // delta. Disabling pay-in is the step that releases them as one notification. The assertions
    // expect 2000 to arrive as EMPTY with delta 2, and 1000 to arrive as -1.
    ask(enablePayIn("enable-2"));
    connector.customer("warning 2000 1 2");
    connector.customer("warning 1000 5 1");
    var reply = ask(disablePayIn("disable-1"));
    assertEquals("OK", reply.getDisablePayInEventResponse().getResultText());
    var warning = notification(ToClientNotificationMessage::hasCashLevelWarningEvent);
    var items = warning.getCashLevelWarningEvent().getItemsList();
    // Items are looked up by denomination, because their order in the list is not asserted.
    var item = items.stream().filter(i -> i.getDenomination() == 2000).findFirst().orElseThrow();
    assertEquals(CashLevelWarningItem.WarningLevel.EMPTY, item.getWarningLevel());
    assertEquals(2, item.getDelta());
    // a level the changer does not know goes out as -1
    var unknown = items.stream().filter(i -> i.getDenomination() == 1000).findFirst().orElseThrow();
    // getWarningLevelValue reads the raw number, because the protobuf enum getter has no constant
    // for an unrecognised value.
    assertEquals(-1, unknown.getWarningLevelValue());
  }

  @Test
  @Order(6)
  void deviceErrorsAreNotified() throws Exception {
    // The error code typed here comes back both as the string code and inside the message text.
    connector.customer("error 4");
    var error = notification(ToClientNotificationMessage::hasErrorEvent).getErrorEvent();
    assertEquals("4", error.getErrorCode());
    assertEquals("The cash changer reported error 4", error.getErrorMessage());
  }

  @Test
  @Order(7)
  void exchangeAsksForCashThenCompletes() throws Exception {
    // The same message is sent twice. The first reply asks for cash, and after a 1000 insert has
    // been announced, the resend completes the exchange.
    var exchange =
        toNotifications("exchange")
            .setExchangeRequest(
                ExchangeRequest.newBuilder()
                    .setCorrelationId("exchange-1")
                    .setSessionId(SESSION)
                    .setSource(RunningConnector.SOURCE))
            .build();
    connector.notifications.send(exchange);
    var first = notification(ToClientNotificationMessage::hasExchangeResponse);
    assertEquals(
        ExchangeResponse.ResultCode.INSERT_CASH, first.getExchangeResponse().getResultCode());
    connector.customer("insert 1000");
    // Waiting for the amount update makes sure the insert was seen before the exchange is resent.
    notification(ToClientNotificationMessage::hasAmountUpdateEvent);
    connector.notifications.send(exchange);
    var done = notification(ToClientNotificationMessage::hasExchangeResponse);
    assertEquals(ExchangeResponse.ResultCode.OK, done.getExchangeResponse().getResultCode());
  }

  @Test
  @Order(8)
  void cancelExchange() throws Exception {
    connector.notifications.send(
        toNotifications("cancel")
            .setCancelExchangeRequest(
                CancelExchangeRequest.newBuilder()
                    .setCorrelationId("cancel-1")
                    .setSessionId(SESSION)
                    .setSource(RunningConnector.SOURCE))
            .build());
    var reply = notification(ToClientNotificationMessage::hasCancelExchangeResponse);
    // The reply carries the inner request's id cancel-1, not the envelope's id.
    assertEquals("cancel-1", reply.getCorrelationId());
    assertEquals(
        CancelExchangeResponse.ResultCode.OK, reply.getCancelExchangeResponse().getResultCode());
  }

  @Test
  @Order(9)
  void regret() throws Exception {
    connector.notifications.send(
        toNotifications("regret")
            .setRegretRequest(
                RegretRequest.newBuilder()
                    .setCorrelationId("regret-1")
                    .setSessionId(SESSION)
                    .setSource(RunningConnector.SOURCE))
            .build());
    // The reply is matched by type only; its correlation id is not checked here.
    var reply = notification(ToClientNotificationMessage::hasRegretResponse);
    assertEquals(RegretResponse.ResultCode.OK, reply.getRegretResponse().getResultCode());
  }

  @Test
  @Order(10)
  void deviceLogLinesAreCopiedIntoTheLog() throws Exception {
    // Appends a line to device.log in the CGLOGS directory. The connector is expected to copy it
    // into its own output within 15 seconds, prefixed with the file name.
    Files.writeString(
        dir.resolve("logs").resolve("device.log"),
        "drawer jammed\n",
        StandardOpenOption.CREATE,
        StandardOpenOption.APPEND);
    assertTrue(connector.logged("device.log: drawer jammed", 15));
  }

  @Test
  @Order(11)
  void logout() throws Exception {
    // Logout comes last, because every earlier test needs the logged-in session.
    var reply =
        ask(
            ToClientMessage.newBuilder()
                .setCorrelationId("logout-1")
                .setLogoutRequest(
                    LogoutRequest.newBuilder()
                        .setCorrelationId("logout-1")
                        .setSessionId(SESSION)
                        .setSource(RunningConnector.SOURCE))
                .build());
    assertEquals(LogoutResponse.ResultCode.OK, reply.getLogoutResponse().getResultCode());
  }
}

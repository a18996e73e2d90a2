/*
 * Checks the mappers between domain messages and protobuf messages. Each case builds a domain
 * model, maps it inside a request scope and reads the protobuf fields. The scope supplies the
 * correlation id that the mapped response echoes. Response constructors are checked to reject
 * codes their peer cannot receive, and the pay-out request is checked to survive a round trip.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper;

import static com.alvebex.peripheral.cashchanger.cashguard.v1.TestDoubles.inScope;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alvebex.device.protobuf.cashchanger.v1.LoginResponse;
import com.alvebex.device.protobuf.cashchanger.v1.PayOutResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.requests.PayOutRequestMapper;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.responses.LoginResponseMapper;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.responses.PayOutResponseMapper;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToPayOut;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToLoginResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToPayOutResponse;
import guards.exception.ValidationException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The result codes the peer sees for each domain result, and the body of a pay-out request. */
class ResponseMapperTest {
  /**
   * Login passes OK, IN_PROGRESS and UNEXPECTED_LOGIN through unchanged, but BUSY folds into
   * ERROR.
   */
  @ParameterizedTest
  @CsvSource({
    "OK,OK",
    "IN_PROGRESS,IN_PROGRESS",
    "UNEXPECTED_LOGIN,UNEXPECTED_LOGIN",
    "BUSY,ERROR",
    "ERROR,ERROR"
  })
  void loginResultCodes(ResultCode domain, LoginResponse.ResultCode expected) throws Exception {
    var model =
        new AttemptToLoginResponse(
            CountryCode.of("SE"), BusinessUnitId.of("bu1"), WorkstationId.of("ws1"),
            SessionId.of("S1"), domain, null, 0, 0);
    // The correlation id does not come from the model; the mapper takes it from the scope, so "c1"
    // here is what appears on the response.
    var proto = inScope("c1", "S1", () -> new LoginResponseMapper().toProtobuf(model));
    assertEquals(expected, proto.getResultCode());
    // The model's text is null, yet the peer receives the domain code's name, for example "BUSY"
    // alongside the ERROR code.
    assertEquals(domain.name(), proto.getResultText());
    assertEquals("c1", proto.getCorrelationId());
  }

  /**
   * Pay-out folds BUSY into DECLINED rather than ERROR, which differs from login.
   */
  @ParameterizedTest
  @CsvSource({"OK,OK", "DECLINED,DECLINED", "BUSY,DECLINED", "ERROR,ERROR"})
  void payOutResultCodes(ResultCode domain, PayOutResponse.ResultCode expected) throws Exception {
    var model =
        new AttemptToPayOutResponse(
            CountryCode.of("SE"), BusinessUnitId.of("bu1"), WorkstationId.of("ws1"),
            SessionId.of("S1"), 250, "tx", domain, "text");
    var proto = inScope("c1", "S1", () -> new PayOutResponseMapper().toProtobuf(model));
    assertEquals(expected, proto.getResultCode());
    // The missing amount is copied unchanged: 250 in the model gives 250 on the wire.
    assertEquals(250, proto.getMissingAmount());
  }

  @Test
  void responsesRefuseResultCodesTheirPeerCannotReceive() {
    // Validation happens in the constructor, so an INSERT_CASH login response cannot even be
    // built, let alone mapped.
    assertThrows(
        ValidationException.class,
        () ->
            new AttemptToLoginResponse(
                CountryCode.of("SE"), BusinessUnitId.of("bu1"), WorkstationId.of("ws1"),
                SessionId.of("S1"), ResultCode.INSERT_CASH, null, 0, 0));
  }

  @Test
  void payOutRequestCarriesTheAmountAndTransaction() throws Exception {
    var proto =
        inScope(
            "c1",
            "S1",
            () -> new PayOutRequestMapper().toProtobuf(new AttemptToPayOut(500, "tx-1", true)));
    assertEquals(500, proto.getAmountToDispense());
    assertEquals("tx-1", proto.getTransactionId());
    // The round trip must also keep the boolean flag, which has no field checked above; the
    // equality covers it.
    assertEquals(
        new AttemptToPayOut(500, "tx-1", true), new PayOutRequestMapper().fromProtobuf(proto));
  }
}

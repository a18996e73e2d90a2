/*
 * Immutable response carrying a missing amount, a transaction id, and a result code and text, plus
 * country, business unit, workstation and session identifiers. The constructor allows only OK,
 * ERROR, IN_PROGRESS, DECLINED or BUSY; any other code, or null, throws ValidationException.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses;

import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode;

import static com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode.BUSY;
import static com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode.DECLINED;
import static com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode.ERROR;
import static com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode.IN_PROGRESS;
import static com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode.OK;

import guards.exception.ValidationException;

import java.util.EnumSet;

public record AttemptToPayOutResponse(
  CountryCode countryCode,
  BusinessUnitId businessUnitId,
  WorkstationId workstationId,
  SessionId sessionId,
  Integer missingAmount,
  String transactionId,
  ResultCode resultCode,
  String resultText
) implements DomainResponse {

  /**
   * Runs before field assignment, so a bad code never produces an instance. The missing amount and
   * transaction id are not checked and may be null. For example, UNEXPECTED_LOGIN throws here. The
   * null branch keeps name() off a null code.
   */
  public AttemptToPayOutResponse {
    var valid = EnumSet.of(OK, ERROR, IN_PROGRESS, DECLINED, BUSY);
    if (!valid.contains(resultCode)) {
      throw new ValidationException("{0} absent from {1}", resultCode == null ? "null" : resultCode.name(), valid);
    }
  }

  /**
   * Returns the code through DomainResponse so callers need not know this type.
   */
  @Override
  public ResultCode getResultCode() {
    return resultCode;
  }
}

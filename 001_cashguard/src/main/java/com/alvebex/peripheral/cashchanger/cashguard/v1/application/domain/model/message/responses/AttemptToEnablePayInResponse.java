/*
 * Immutable response with a result code, result text and country, business unit, workstation and
 * session identifiers. Construction admits only OK, ERROR, IN_PROGRESS or BUSY; any other code, or
 * null, throws ValidationException, so a built instance always holds one of those four.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses;

import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode;

import static com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode.BUSY;
import static com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode.ERROR;
import static com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode.IN_PROGRESS;
import static com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode.OK;

import guards.exception.ValidationException;

import java.util.EnumSet;

public record AttemptToEnablePayInResponse(
  CountryCode countryCode,
  BusinessUnitId businessUnitId,
  WorkstationId workstationId,
  SessionId sessionId,
  ResultCode resultCode,
  String resultText
) implements DomainResponse {

  /**
   * Validation happens before field assignment, so no instance exists with a bad code. For
   * example, INSERT_CASH throws here while BUSY passes. The null check keeps name() from being
   * called on null.
   */
  public AttemptToEnablePayInResponse {
    var valid = EnumSet.of(OK, ERROR, IN_PROGRESS, BUSY);
    if (!valid.contains(resultCode)) {
      throw new ValidationException("{0} absent from {1}", resultCode == null ? "null" : resultCode.name(), valid);
    }
  }

  /**
   * Returns the code through DomainResponse for callers that handle responses generically.
   */
  @Override
  public ResultCode getResultCode() {
    return resultCode;
  }
}

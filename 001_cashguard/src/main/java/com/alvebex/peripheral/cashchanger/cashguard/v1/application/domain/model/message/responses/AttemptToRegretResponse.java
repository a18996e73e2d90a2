/*
 * Immutable response with a result code and text plus country, business unit, workstation and
 * session identifiers. Construction admits only OK, ERROR, IN_PROGRESS or BUSY, so a null code or
 * any other code throws ValidationException before the record exists.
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

public record AttemptToRegretResponse(
  CountryCode countryCode,
  BusinessUnitId businessUnitId,
  WorkstationId workstationId,
  SessionId sessionId,
  ResultCode resultCode,
  String resultText
) implements DomainResponse {

  /**
   * Checked before the fields are assigned. For example, DECLINED throws while IN_PROGRESS is
   * accepted. A null code is turned into the text null rather than calling name() on it.
   */
  public AttemptToRegretResponse {
    var valid = EnumSet.of(OK, ERROR, IN_PROGRESS, BUSY);
    if (!valid.contains(resultCode)) {
      throw new ValidationException("{0} absent from {1}", resultCode == null ? "null" : resultCode.name(), valid);
    }
  }

  /**
   * Satisfies DomainResponse so callers can read the code generically.
   */
  @Override
  public ResultCode getResultCode() {
    return resultCode;
  }
}

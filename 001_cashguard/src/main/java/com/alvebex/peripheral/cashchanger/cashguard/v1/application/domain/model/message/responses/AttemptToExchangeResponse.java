/*
 * Immutable response reporting a result code and text with country, business unit, workstation and
 * session identifiers. It has the widest set of the shared fields' checks here: OK, ERROR,
 * IN_PROGRESS, BUSY and INSERT_CASH. Any other code, including null, throws ValidationException
 * during construction.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses;

import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode;

import static com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode.BUSY;
import static com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode.ERROR;
import static com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode.INSERT_CASH;
import static com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode.IN_PROGRESS;
import static com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode.OK;

import guards.exception.ValidationException;

import java.util.EnumSet;

public record AttemptToExchangeResponse(
  CountryCode countryCode,
  BusinessUnitId businessUnitId,
  WorkstationId workstationId,
  SessionId sessionId,
  ResultCode resultCode,
  String resultText
) implements DomainResponse {

  /**
   * Checked before the fields are set, so a rejected code never yields an object. For example,
   * DECLINED throws while INSERT_CASH is accepted. A null code is reported as the text null
   * instead of calling name() on it.
   */
  public AttemptToExchangeResponse {
    var valid = EnumSet.of(OK, ERROR, IN_PROGRESS, BUSY, INSERT_CASH);
    if (!valid.contains(resultCode)) {
      throw new ValidationException("{0} absent from {1}", resultCode == null ? "null" : resultCode.name(), valid);
    }
  }

  /**
   * Gives DomainResponse callers the code without casting to this type.
   */
  @Override
  public ResultCode getResultCode() {
    return resultCode;
  }
}

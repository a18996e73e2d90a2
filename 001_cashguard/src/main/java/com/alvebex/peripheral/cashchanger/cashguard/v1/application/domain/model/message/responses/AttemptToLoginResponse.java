/*
 * Immutable response carrying a result code and text, the usual country, business unit,
 * workstation and session identifiers, and two integer amounts, lostOrderDeposited and
 * lostOrderDispensed. Construction admits only OK, ERROR, UNEXPECTED_LOGIN, IN_PROGRESS or BUSY;
 * anything else, or null, throws ValidationException.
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
import static com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode.UNEXPECTED_LOGIN;

import guards.exception.ValidationException;

import java.util.EnumSet;

public record AttemptToLoginResponse(
  CountryCode countryCode,
  BusinessUnitId businessUnitId,
  WorkstationId workstationId,
  SessionId sessionId,
  ResultCode resultCode,
  String resultText,
  Integer lostOrderDeposited,
  Integer lostOrderDispensed
) implements DomainResponse {

  /**
   * Only the result code is validated; the two amounts may be null or any value. For example,
   * UNEXPECTED_LOGIN passes while DECLINED throws. The null branch avoids calling name() on a null
   * code.
   */
  public AttemptToLoginResponse {
    var valid = EnumSet.of(OK, ERROR, UNEXPECTED_LOGIN, IN_PROGRESS, BUSY);
    if (!valid.contains(resultCode)) {
      throw new ValidationException("{0} absent from {1}", resultCode == null ? "null" : resultCode.name(), valid);
    }
  }

  /**
   * Lets DomainResponse callers read the code without knowing this record type.
   */
  @Override
  public ResultCode getResultCode() {
    return resultCode;
  }
}

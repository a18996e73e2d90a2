/*
 * Immutable response carrying a result code and text together with country, business unit,
 * workstation and session identifiers. Construction rejects any result code other than OK or
 * ERROR, so a built instance holds one of those two.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses;

import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode;

import static com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode.ERROR;
import static com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode.OK;

import guards.exception.ValidationException;

import java.util.EnumSet;

public record AttemptToCancelExchangeResponse(
  CountryCode countryCode,
  BusinessUnitId businessUnitId,
  WorkstationId workstationId,
  SessionId sessionId,
  ResultCode resultCode,
  String resultText
) implements DomainResponse {

  /**
   * Runs before the fields are assigned, so a rejected code never yields an instance. A null code
   * fails contains and is reported as the text null, which avoids calling name() on null.
   */
  public AttemptToCancelExchangeResponse {
    var valid = EnumSet.of(OK, ERROR);
    if (!valid.contains(resultCode)) {
      throw new ValidationException("{0} absent from {1}", resultCode == null ? "null" : resultCode.name(), valid);
    }
  }

  /**
   * Exposes the code through DomainResponse so callers can read it without knowing the concrete
   * type.
   */
  @Override
  public ResultCode getResultCode() {
    return resultCode;
  }
}

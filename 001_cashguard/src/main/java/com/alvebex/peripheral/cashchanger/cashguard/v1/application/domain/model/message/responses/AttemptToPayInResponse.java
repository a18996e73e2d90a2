/*
 * Immutable response holding the amounts inserted and deposited, the change dispensed, a
 * transaction id, and a result code and text, alongside country, business unit, workstation and
 * session identifiers. Construction accepts only OK, ERROR, IN_PROGRESS, DECLINED or BUSY; any
 * other code, null included, throws ValidationException before the record exists.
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

public record AttemptToPayInResponse(
  CountryCode countryCode,
  BusinessUnitId businessUnitId,
  WorkstationId workstationId,
  SessionId sessionId,
  Integer amountInserted,
  Integer amountDeposited,
  Integer changeDispensed,
  String transactionId,
  ResultCode resultCode,
  String resultText
) implements DomainResponse {

  /**
   * Only the result code is checked; the three amounts and the transaction id pass unvalidated, so
   * they may be null or negative. For example, DECLINED passes but INSERT_CASH throws. A null code
   * is reported as the text null.
   */
  public AttemptToPayInResponse {
    var valid = EnumSet.of(OK, ERROR, IN_PROGRESS, DECLINED, BUSY);
    if (!valid.contains(resultCode)) {
      throw new ValidationException("{0} absent from {1}", resultCode == null ? "null" : resultCode.name(), valid);
    }
  }

  /**
   * Exposes the code through DomainResponse for generic response handling.
   */
  @Override
  public ResultCode getResultCode() {
    return resultCode;
  }
}

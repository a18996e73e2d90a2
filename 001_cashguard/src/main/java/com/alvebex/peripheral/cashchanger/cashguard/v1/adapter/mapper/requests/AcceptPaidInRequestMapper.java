/*
 * Converts the pay-in acceptance request between its domain model and protobuf message. toProtobuf
 * fills an envelope of correlation id, session id and a Source block from each context type's
 * static getScopedValue(), then copies the optional amounts and transaction id from the model.
 * fromProtobuf reads back only those payload fields and drops the envelope.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.requests;

import com.alvebex.device.protobuf.cashchanger.v1.AcceptPaidInRequest;
import com.alvebex.device.protobuf.cashchanger.v1.common.Common;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.ProtobufMapperRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.DeviceType;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToAcceptPaidIn;

import java.util.Optional;

public class AcceptPaidInRequestMapper implements
    ProtobufMapperRegistry.Mapper<AttemptToAcceptPaidIn, AcceptPaidInRequest> {

  @Override
  public AcceptPaidInRequest toProtobuf(AttemptToAcceptPaidIn model) {
    // If any scoped value is null, its protobuf setter rejects it with NullPointerException, so
    // each one must be set when this runs.
    var builder = AcceptPaidInRequest.newBuilder().setCorrelationId(
            CorrelationId.getScopedValue().value()).setSessionId(
            SessionId.getScopedValue().value()).setSource(
            Common.Source.newBuilder().setCountryCode(CountryCode.getScopedValue().value()).setBusinessUnitId(
                    BusinessUnitId.getScopedValue().value()).setWorkstationId(
                    WorkstationId.getScopedValue().value()).setDeviceType(DeviceType.getScopedValue().value()));

    Optional.ofNullable(model.amountRequested()).ifPresent(builder::setAmountRequested);
    Optional.ofNullable(model.amountDue()).ifPresent(builder::setAmountDue);
    Optional.ofNullable(model.transactionId()).ifPresent(builder::setTransactionId);

    return builder.build();
  }

  @Override
  public AttemptToAcceptPaidIn fromProtobuf(AcceptPaidInRequest protobuf) {
    // Argument order is amountDue, amountRequested, transactionId. Protobuf getters never return
    // null, so a field skipped as null in toProtobuf comes back here as its default value.
    return new AttemptToAcceptPaidIn(protobuf.getAmountDue(), protobuf.getAmountRequested(),
        protobuf.getTransactionId());
  }
}

/*
 * Converts the cash pay-out request between its domain model and protobuf message. toProtobuf
 * builds the envelope from each context type's static getScopedValue(), always writes keepEnabled,
 * and adds the dispense amount and transaction id. fromProtobuf reads those three payload fields
 * back and ignores the envelope.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.requests;

import com.alvebex.device.protobuf.cashchanger.v1.PayOutRequest;
import com.alvebex.device.protobuf.cashchanger.v1.common.Common;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.ProtobufMapperRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.DeviceType;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToPayOut;

import java.util.Optional;

/**
 * Maps pay-out requests. Protobuf setters reject null, so an absent amount or transaction id stays
 * unset.
 */
public class PayOutRequestMapper implements ProtobufMapperRegistry.Mapper<AttemptToPayOut, PayOutRequest> {

  @Override
  public PayOutRequest toProtobuf(AttemptToPayOut model) {
    // keepEnabled is set on every message, unlike the two fields below, so the model must supply
    // it.
    var builder = PayOutRequest.newBuilder().setCorrelationId(CorrelationId.getScopedValue().value()).setSessionId(
            SessionId.getScopedValue().value()).setKeepEnabled(
            model.keepEnabled()).setSource(
            Common.Source.newBuilder().setCountryCode(CountryCode.getScopedValue().value()).setBusinessUnitId(
                BusinessUnitId.getScopedValue().value()).setWorkstationId(
                WorkstationId.getScopedValue().value()).setDeviceType(DeviceType.getScopedValue().value()));
    Optional.ofNullable(model.amountToDispense()).ifPresent(builder::setAmountToDispense);
    Optional.ofNullable(model.transactionId()).ifPresent(builder::setTransactionId);

    return builder.build();
  }

  @Override
  public AttemptToPayOut fromProtobuf(PayOutRequest protobuf) {
    // Protobuf getters never return null, so an amount or transaction id left unset by toProtobuf
    // comes back as its protobuf default, not as the null it started from.
    return new AttemptToPayOut(protobuf.getAmountToDispense(), protobuf.getTransactionId(),
        protobuf.getKeepEnabled());
  }
}

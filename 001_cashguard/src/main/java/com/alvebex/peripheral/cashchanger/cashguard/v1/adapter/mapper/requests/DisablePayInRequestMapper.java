/*
 * Converts the pay-in disable request between its empty domain model and the DisablePayInEvent
 * protobuf message. toProtobuf produces only the shared envelope of correlation id, session id and
 * Source, each value read through a static getScopedValue() accessor. fromProtobuf creates a fresh
 * model without reading the message, so envelope fields never reach the domain.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.requests;

import com.alvebex.device.protobuf.cashchanger.v1.DisablePayInEvent;
import com.alvebex.device.protobuf.cashchanger.v1.common.Common;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.ProtobufMapperRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.DeviceType;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToDisablePayIn;

public class DisablePayInRequestMapper implements ProtobufMapperRegistry.Mapper<AttemptToDisablePayIn, DisablePayInEvent> {

  @Override
  public DisablePayInEvent toProtobuf(AttemptToDisablePayIn model) {
    // Each scoped value goes straight to a protobuf setter, which throws NullPointerException on
    // null, so all six must be non-null.
    var builder = DisablePayInEvent.newBuilder()
        .setCorrelationId(CorrelationId.getScopedValue().value())
        .setSessionId(SessionId.getScopedValue().value())
        .setSource(Common.Source.newBuilder().setCountryCode(CountryCode.getScopedValue().value())
            .setBusinessUnitId(BusinessUnitId.getScopedValue().value())
            .setWorkstationId(WorkstationId.getScopedValue().value())
            .setDeviceType(DeviceType.getScopedValue().value()));

    return builder.build();
  }

  @Override
  public AttemptToDisablePayIn fromProtobuf(DisablePayInEvent protobuf) {
    // Nothing in the message is checked, so an event without a session or source still yields a
    // model.
    return new AttemptToDisablePayIn();
  }
}

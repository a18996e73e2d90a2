/*
 * Converts the pay-in enable request between its empty domain model and the EnablePayInEvent
 * protobuf message. On the way out, the message carries only the envelope: correlation id, session
 * id and a Source block of country code, business unit, workstation and device type, all from
 * static getScopedValue() accessors. On the way in, a new model is created from the message type
 * alone.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.requests;

import com.alvebex.device.protobuf.cashchanger.v1.EnablePayInEvent;
import com.alvebex.device.protobuf.cashchanger.v1.common.Common;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.ProtobufMapperRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.DeviceType;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToEnablePayIn;

public class EnablePayInRequestMapper implements ProtobufMapperRegistry.Mapper<AttemptToEnablePayIn, EnablePayInEvent> {

  @Override
  public EnablePayInEvent toProtobuf(AttemptToEnablePayIn model) {
    // setSource receives the nested Source builder and builds it as part of this call. Its four
    // values come from the same scope as the correlation and session ids.
    var builder = EnablePayInEvent.newBuilder()
        .setCorrelationId(CorrelationId.getScopedValue().value())
        .setSessionId(SessionId.getScopedValue().value())
        .setSource(Common.Source.newBuilder().setCountryCode(CountryCode.getScopedValue().value())
            .setBusinessUnitId(BusinessUnitId.getScopedValue().value())
            .setWorkstationId(WorkstationId.getScopedValue().value())
            .setDeviceType(DeviceType.getScopedValue().value()));

    return builder.build();
  }

  @Override
  public AttemptToEnablePayIn fromProtobuf(EnablePayInEvent protobuf) {
    return new AttemptToEnablePayIn();
  }
}

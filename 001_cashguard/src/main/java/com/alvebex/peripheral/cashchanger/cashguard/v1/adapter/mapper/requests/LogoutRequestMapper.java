/*
 * Converts the cashier logout request between its empty domain model and protobuf message.
 * toProtobuf emits only the envelope, with correlation id, session id and a Source block read
 * through static getScopedValue() accessors. fromProtobuf creates a new model from the message
 * type alone, so logout carries no payload in either direction.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.requests;

import com.alvebex.device.protobuf.cashchanger.v1.LogoutRequest;
import com.alvebex.device.protobuf.cashchanger.v1.common.Common;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.ProtobufMapperRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.DeviceType;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToLogout;

public class LogoutRequestMapper implements ProtobufMapperRegistry.Mapper<AttemptToLogout, LogoutRequest> {

  @Override
  public LogoutRequest toProtobuf(AttemptToLogout model) {
    // The session id comes from scope, not from the model, so the message names whichever session
    // is in scope when it is mapped.
    var builder = LogoutRequest.newBuilder()
        .setCorrelationId(CorrelationId.getScopedValue().value())
        .setSessionId(SessionId.getScopedValue().value())
        .setSource(Common.Source.newBuilder().setCountryCode(CountryCode.getScopedValue().value())
            .setBusinessUnitId(BusinessUnitId.getScopedValue().value())
            .setWorkstationId(WorkstationId.getScopedValue().value())
            .setDeviceType(DeviceType.getScopedValue().value()));

    return builder.build();
  }

  @Override
  public AttemptToLogout fromProtobuf(LogoutRequest protobuf) {
    return new AttemptToLogout();
  }
}

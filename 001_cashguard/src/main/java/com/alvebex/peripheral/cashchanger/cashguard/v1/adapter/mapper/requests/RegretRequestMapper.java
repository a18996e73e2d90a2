/*
 * Converts the regret request between its empty domain model and the notifications RegretRequest
 * protobuf message. On the way out, only envelope data is written: correlation id, session id and
 * a Source block, each read through a static getScopedValue() accessor. On the way in, a new model
 * is created without reading the message, so the envelope does not reach the domain.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.requests;

import com.alvebex.device.protobuf.cashchanger.v1.common.Common;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.RegretRequest;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.ProtobufMapperRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.DeviceType;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToRegret;

public class RegretRequestMapper implements ProtobufMapperRegistry.Mapper<AttemptToRegret, RegretRequest> {

  @Override
  public RegretRequest toProtobuf(AttemptToRegret model) {
    // A null scoped value makes its protobuf setter throw NullPointerException before build() is
    // reached.
    var builder = RegretRequest.newBuilder()
        .setCorrelationId(CorrelationId.getScopedValue().value())
        .setSessionId(SessionId.getScopedValue().value())
        .setSource(Common.Source.newBuilder().setCountryCode(CountryCode.getScopedValue().value())
            .setBusinessUnitId(BusinessUnitId.getScopedValue().value())
            .setWorkstationId(WorkstationId.getScopedValue().value())
            .setDeviceType(DeviceType.getScopedValue().value()));

    return builder.build();
  }

  @Override
  public AttemptToRegret fromProtobuf(RegretRequest protobuf) {
    // The model is created the same way for any RegretRequest, including one with no envelope set.
    return new AttemptToRegret();
  }
}

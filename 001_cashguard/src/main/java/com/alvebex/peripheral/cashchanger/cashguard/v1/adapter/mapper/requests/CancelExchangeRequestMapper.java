/*
 * Converts the cancel-exchange request between its empty domain model and protobuf message. All
 * content of the outgoing message is envelope data: correlation id, session id and a Source block,
 * each read through a context type's static getScopedValue(). The reverse direction needs only the
 * message type to create a new model, so none of the envelope travels back into the domain.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.requests;

import com.alvebex.device.protobuf.cashchanger.v1.common.Common;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.CancelExchangeRequest;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.ProtobufMapperRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.DeviceType;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToCancelExchange;

public class CancelExchangeRequestMapper implements ProtobufMapperRegistry.Mapper<AttemptToCancelExchange, CancelExchangeRequest> {

  @Override
  public CancelExchangeRequest toProtobuf(AttemptToCancelExchange model) {
    // The builder is filled entirely from the calling scope, so the message depends on which
    // correlation, session and source values are in place when toProtobuf runs.
    var builder = CancelExchangeRequest.newBuilder()
        .setCorrelationId(CorrelationId.getScopedValue().value())
        .setSessionId(SessionId.getScopedValue().value())
        .setSource(Common.Source.newBuilder().setCountryCode(CountryCode.getScopedValue().value())
            .setBusinessUnitId(BusinessUnitId.getScopedValue().value())
            .setWorkstationId(WorkstationId.getScopedValue().value())
            .setDeviceType(DeviceType.getScopedValue().value()));

    return builder.build();
  }

  @Override
  public AttemptToCancelExchange fromProtobuf(CancelExchangeRequest protobuf) {
    return new AttemptToCancelExchange();
  }
}

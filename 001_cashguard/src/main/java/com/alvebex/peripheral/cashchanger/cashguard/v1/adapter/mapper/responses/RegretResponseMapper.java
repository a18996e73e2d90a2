/*
 * Converts regret responses in both directions between the domain record and the protobuf message.
 * Outgoing identifiers and correlation come from values bound to the current call, while the
 * result comes from the model. Incoming messages are rebuilt into the record from their own
 * source, session, code and text.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.responses;

import com.alvebex.device.protobuf.cashchanger.v1.common.Common;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.RegretResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.ProtobufMapperRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.DeviceType;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToRegretResponse;

import java.util.Optional;

public class RegretResponseMapper implements
    ProtobufMapperRegistry.Mapper<AttemptToRegretResponse, RegretResponse> {

  @Override
  public RegretResponse toProtobuf(final AttemptToRegretResponse model) {
    var builder = RegretResponse.newBuilder()
        .setCorrelationId(CorrelationId.getScopedValue().value())
        .setSessionId(SessionId.getScopedValue().value())
        .setSource(Common.Source.newBuilder()
            .setCountryCode(CountryCode.getScopedValue().value())
            .setBusinessUnitId(BusinessUnitId.getScopedValue().value())
            .setWorkstationId(WorkstationId.getScopedValue().value())
            .setDeviceType(DeviceType.getScopedValue().value()));
    // Only OK and IN_PROGRESS survive as distinct codes. The other five domain codes all become
    // ERROR, and since the switch has no default, every ResultCode constant must be listed for it
    // to compile.
    var resultBuilder = builder.setResultCode(switch (model.resultCode()) {
      case ResultCode.OK -> RegretResponse.ResultCode.OK;
      case ResultCode.IN_PROGRESS -> RegretResponse.ResultCode.IN_PROGRESS;
      case ResultCode.ERROR,UNEXPECTED_LOGIN,DECLINED,BUSY,INSERT_CASH -> RegretResponse.ResultCode.ERROR;
    });
    // When the model has no text, the domain code name is sent, so DECLINED with null text becomes
    // code ERROR with text "DECLINED".
    Optional.ofNullable(model.resultText())
        .ifPresentOrElse(resultBuilder::setResultText,
            () -> resultBuilder.setResultText(model.resultCode().name()));

    return resultBuilder.build();
  }

  @Override
  public AttemptToRegretResponse fromProtobuf(final RegretResponse protobuf) {
  // The code is converted by name through ResultCode.valueOf, which throws
  // IllegalArgumentException for a protobuf code name missing from the domain enum.
  return new AttemptToRegretResponse(CountryCode.of(protobuf.getSource().getCountryCode()),
      BusinessUnitId.of(protobuf.getSource().getBusinessUnitId()),
      WorkstationId.of(protobuf.getSource().getWorkstationId()),
      SessionId.of(protobuf.getSessionId()),
      ResultCode.valueOf(protobuf.getResultCode().name()),
      protobuf.getResultText());
  }
}

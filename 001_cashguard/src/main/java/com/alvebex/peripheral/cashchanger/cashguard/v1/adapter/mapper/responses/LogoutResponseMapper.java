/*
 * Converts logout responses in both directions between the domain record and the protobuf message.
 * On the way out, toProtobuf reads the correlation id, session id and the four source fields from
 * values bound to the current call rather than from the model. The model supplies only the result
 * code and text. On the way back, fromProtobuf rebuilds the record from the message's own source,
 * session, code and text, and drops the correlation id and device type.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.responses;

import com.alvebex.device.protobuf.cashchanger.v1.LogoutResponse;
import com.alvebex.device.protobuf.cashchanger.v1.common.Common;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.ProtobufMapperRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.DeviceType;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToLogoutResponse;

import java.util.Optional;

public class LogoutResponseMapper implements ProtobufMapperRegistry.Mapper<AttemptToLogoutResponse, LogoutResponse> {

  @Override
  public LogoutResponse toProtobuf(final AttemptToLogoutResponse model) {
    var builder = LogoutResponse.newBuilder()
        .setCorrelationId(CorrelationId.getScopedValue().value())
        .setSessionId(SessionId.getScopedValue().value())
        .setSource(Common.Source.newBuilder()
            .setCountryCode(CountryCode.getScopedValue().value())
            .setBusinessUnitId(BusinessUnitId.getScopedValue().value())
            .setWorkstationId(WorkstationId.getScopedValue().value())
            .setDeviceType(DeviceType.getScopedValue().value()));
    // The code mapping loses detail, since both BUSY and ERROR become ERROR, so a BUSY record read
    // back through fromProtobuf comes out as ERROR.
    var resultBuilder = builder.setResultCode(
        switch (model.resultCode()) {
          case ResultCode.OK -> LogoutResponse.ResultCode.OK;
          case BUSY, ERROR -> LogoutResponse.ResultCode.ERROR;
          case IN_PROGRESS -> LogoutResponse.ResultCode.IN_PROGRESS;
          // Catches the remaining domain codes UNEXPECTED_LOGIN, INSERT_CASH and DECLINED, which the
          // protobuf enum has no value for.
          default -> LogoutResponse.ResultCode.ERROR;
        });
    // With no result text, the domain code's name is sent instead, so a BUSY result with null text
    // goes out as code ERROR with text "BUSY", keeping the original reason visible.
    Optional.ofNullable(model.resultText())
        .ifPresentOrElse(resultBuilder::setResultText,
            () -> resultBuilder.setResultText(model.resultCode().name()));
    return resultBuilder.build();
  }

  @Override
  public AttemptToLogoutResponse fromProtobuf(final LogoutResponse protobuf) {
    // ResultCode.valueOf matches by enum name and throws IllegalArgumentException for any protobuf
    // code with no same-named domain constant.
    return new AttemptToLogoutResponse(CountryCode.of(protobuf.getSource().getCountryCode()),
        BusinessUnitId.of(protobuf.getSource().getBusinessUnitId()),
        WorkstationId.of(protobuf.getSource().getWorkstationId()),
        SessionId.of(protobuf.getSessionId()),
        ResultCode.valueOf(protobuf.getResultCode().name()),
        protobuf.getResultText());
  }
}

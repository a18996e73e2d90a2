/*
 * Converts pay-out responses in both directions between the domain record and the protobuf
 * message. toProtobuf takes correlation, session and source identifiers from values bound to the
 * current call. It takes the missing amount, transaction id, result code and text from the model.
 * fromProtobuf reads all of these back from the message except the correlation id and device type.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.responses;

import com.alvebex.device.protobuf.cashchanger.v1.PayOutResponse;
import com.alvebex.device.protobuf.cashchanger.v1.common.Common;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.ProtobufMapperRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.DeviceType;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToPayOutResponse;

import java.util.Optional;

public class PayOutResponseMapper implements ProtobufMapperRegistry.Mapper<AttemptToPayOutResponse, PayOutResponse> {

  @Override
  public PayOutResponse toProtobuf(AttemptToPayOutResponse model) {
    var builder = PayOutResponse.newBuilder()
        .setCorrelationId(CorrelationId.getScopedValue().value())
        .setSessionId(SessionId.getScopedValue().value())
        .setSource(Common.Source.newBuilder()
            .setCountryCode(CountryCode.getScopedValue().value())
            .setBusinessUnitId(BusinessUnitId.getScopedValue().value())
            .setWorkstationId(WorkstationId.getScopedValue().value())
            .setDeviceType(DeviceType.getScopedValue().value()))
        .setMissingAmount(model.missingAmount())
        .setTransactionId(model.transactionId());
    // The switch has no default, so it names every domain constant, and adding a new ResultCode
    // constant stops this from compiling until it is mapped here.
    var resultBuilder = builder.setResultCode(switch (model.resultCode()) {
        case ResultCode.OK -> PayOutResponse.ResultCode.OK;
        case ResultCode.IN_PROGRESS -> PayOutResponse.ResultCode.IN_PROGRESS;
        case ResultCode.ERROR,UNEXPECTED_LOGIN,INSERT_CASH -> PayOutResponse.ResultCode.ERROR;
        // Unlike the logout mapping, BUSY is reported as DECLINED here rather than ERROR.
        case ResultCode.DECLINED,BUSY -> PayOutResponse.ResultCode.DECLINED;
    });
    // Null result text falls back to the domain code name, for example INSERT_CASH with no text is
    // sent as ERROR with text "INSERT_CASH".
    Optional.ofNullable(model.resultText())
        .ifPresentOrElse(resultBuilder::setResultText,
            () -> resultBuilder.setResultText(model.resultCode().name()));
    return resultBuilder.build();
  }

  @Override
  public AttemptToPayOutResponse fromProtobuf(PayOutResponse protobuf) {
    // Arguments follow the record's constructor order, with missing amount and transaction id
    // between the session id and the result code, and the code is matched to the domain enum by
    // name.
    return new AttemptToPayOutResponse(CountryCode.of(protobuf.getSource().getCountryCode()),
        BusinessUnitId.of(protobuf.getSource().getBusinessUnitId()),
        WorkstationId.of(protobuf.getSource().getWorkstationId()),
        SessionId.of(protobuf.getSessionId()),
        protobuf.getMissingAmount(),
        protobuf.getTransactionId(),
        ResultCode.valueOf(protobuf.getResultCode().name()),
        protobuf.getResultText());
  }
}

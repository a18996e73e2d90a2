/*
 * Converts the result of an attempt to cancel a cash exchange between the domain
 * AttemptToCancelExchangeResponse record and the protobuf CancelExchangeResponse message, as a
 * Mapper used through ProtobufMapperRegistry. toProtobuf fills the correlation id, session id and
 * source block from the getScopedValue() accessors and takes only the result code and text from
 * the model. fromProtobuf rebuilds the record from the message's source block, session id, code
 * and text.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.responses;

import com.alvebex.device.protobuf.cashchanger.v1.common.Common;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.CancelExchangeResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.ProtobufMapperRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.DeviceType;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToCancelExchangeResponse;

import java.util.Optional;

/**
 * Mapper between {@link AttemptToCancelExchangeResponse} and protobuf {@link
 * CancelExchangeResponse}.
 */
public class CancelExchangeResponseMapper
        implements ProtobufMapperRegistry.Mapper<
                AttemptToCancelExchangeResponse, CancelExchangeResponse> {

    @Override
    public CancelExchangeResponse toProtobuf(AttemptToCancelExchangeResponse model) {

        // @formatter:off
        /*
        - correlationId
        - sessionId
        - source
            - countryCode
            - businessUnitId
            - workstationId
            - deviceType
        - resultCode
        - resultText
         */
        // @formatter:on

        var builder =
                CancelExchangeResponse.newBuilder()
                        .setCorrelationId(CorrelationId.getScopedValue().value())
                        .setSessionId(SessionId.getScopedValue().value())
                        .setSource(
                                Common.Source.newBuilder()
                                        .setCountryCode(CountryCode.getScopedValue().value())
                                        .setBusinessUnitId(BusinessUnitId.getScopedValue().value())
                                        .setWorkstationId(WorkstationId.getScopedValue().value())
                                        .setDeviceType(DeviceType.getScopedValue().value()));

        // Only two protobuf codes are produced here: OK stays OK, and every other domain code,
        // including IN_PROGRESS and BUSY, becomes ERROR. The switch has no default, so a new
        // domain constant must be added before this compiles.
        var resultCode =
                switch (model.resultCode()) {
                    case OK -> CancelExchangeResponse.ResultCode.OK;
                    case ERROR, BUSY, IN_PROGRESS, DECLINED, UNEXPECTED_LOGIN, INSERT_CASH ->
                            CancelExchangeResponse.ResultCode.ERROR;
                };

        // This is the same builder instance, since protobuf setters return the builder they were
        // called on.
        var builderWithResultCode = builder.setResultCode(resultCode);

        // Null text is replaced by the domain code's name, so a BUSY result goes out as ERROR with
        // text "BUSY". The text keeps the detail that the code loses.
        Optional.ofNullable(model.resultText())
                .ifPresentOrElse(
                        builderWithResultCode::setResultText,
                        () -> builderWithResultCode.setResultText(model.resultCode().name()));

        return builderWithResultCode.build();
    }

    @Override
    public AttemptToCancelExchangeResponse fromProtobuf(CancelExchangeResponse protobuf) {

        // Reading back gives ERROR for anything that was not OK, so the original domain code
        // cannot be recovered from the code alone. valueOf throws IllegalArgumentException if the
        // protobuf code's name matches no domain constant. Correlation id and device type are not
        // read.
        return new AttemptToCancelExchangeResponse(
                CountryCode.of(protobuf.getSource().getCountryCode()),
                BusinessUnitId.of(protobuf.getSource().getBusinessUnitId()),
                WorkstationId.of(protobuf.getSource().getWorkstationId()),
                SessionId.of(protobuf.getSessionId()),
                ResultCode.valueOf(protobuf.getResultCode().name()),
                protobuf.getResultText());
    }
}

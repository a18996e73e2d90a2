/*
 * Converts the result of a cash exchange attempt between the domain AttemptToExchangeResponse
 * record and the protobuf ExchangeResponse message, as a Mapper for ProtobufMapperRegistry. The
 * outbound header (correlation id, session id, source) comes from the getScopedValue() accessors
 * rather than the model, which supplies only the result code and text. The inbound direction reads
 * the source block, session id, code and text back into a new record.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.responses;

import com.alvebex.device.protobuf.cashchanger.v1.common.Common;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.ExchangeResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.ProtobufMapperRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.DeviceType;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToExchangeResponse;

import java.util.Optional;

/**
 * Mapper between {@link AttemptToExchangeResponse} and protobuf {@link ExchangeResponse}.
 */
public class ExchangeResponseMapper
        implements ProtobufMapperRegistry.Mapper<AttemptToExchangeResponse, ExchangeResponse> {

    @Override
    public ExchangeResponse toProtobuf(AttemptToExchangeResponse model) {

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
                ExchangeResponse.newBuilder()
                        .setCorrelationId(CorrelationId.getScopedValue().value())
                        .setSessionId(SessionId.getScopedValue().value())
                        .setSource(
                                Common.Source.newBuilder()
                                        .setCountryCode(CountryCode.getScopedValue().value())
                                        .setBusinessUnitId(BusinessUnitId.getScopedValue().value())
                                        .setWorkstationId(WorkstationId.getScopedValue().value())
                                        .setDeviceType(DeviceType.getScopedValue().value()));

        // Here INSERT_CASH keeps its own protobuf code alongside OK, and the remaining domain
        // codes, IN_PROGRESS included, become ERROR. With no default branch, a new domain constant
        // must be mapped before this compiles.
        var resultCode =
                switch (model.resultCode()) {
                    case OK -> ExchangeResponse.ResultCode.OK;
                    case INSERT_CASH -> ExchangeResponse.ResultCode.INSERT_CASH;
                    case ERROR, DECLINED, BUSY, IN_PROGRESS, UNEXPECTED_LOGIN ->
                            ExchangeResponse.ResultCode.ERROR;
                };

        // This is the same builder returned by the chained setters above, now also holding the
        // result code.
        var builderWithResultCode = builder.setResultCode(resultCode);

        // Null text falls back to the domain code's name, so a BUSY result is sent as code ERROR
        // with text "BUSY" and the reason survives in the text.
        Optional.ofNullable(model.resultText())
                .ifPresentOrElse(
                        builderWithResultCode::setResultText,
                        () -> builderWithResultCode.setResultText(model.resultCode().name()));

        return builderWithResultCode.build();
    }

    @Override
    public AttemptToExchangeResponse fromProtobuf(ExchangeResponse protobuf) {

        // OK and INSERT_CASH come back unchanged, while every merged failure comes back as ERROR.
        // valueOf throws IllegalArgumentException if the protobuf code's name is not a domain
        // constant. Correlation id and device type are not carried into the record.
        return new AttemptToExchangeResponse(
                CountryCode.of(protobuf.getSource().getCountryCode()),
                BusinessUnitId.of(protobuf.getSource().getBusinessUnitId()),
                WorkstationId.of(protobuf.getSource().getWorkstationId()),
                SessionId.of(protobuf.getSessionId()),
                ResultCode.valueOf(protobuf.getResultCode().name()),
                protobuf.getResultText());
    }
}

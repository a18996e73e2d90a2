/*
 * Maps the outcome of disabling pay-in between the domain AttemptToDisablePayInResponse record and
 * the protobuf DisablePayInEventResponse message for ProtobufMapperRegistry. Outbound, the
 * correlation id, session id and source block are read from the getScopedValue() accessors, and
 * only the result code and text come from the model. Inbound, the record is built from the
 * message's own source, session, code and text fields.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.responses;

import com.alvebex.device.protobuf.cashchanger.v1.DisablePayInEventResponse;
import com.alvebex.device.protobuf.cashchanger.v1.common.Common;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.ProtobufMapperRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.DeviceType;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToDisablePayInResponse;

import java.util.Optional;

/**
 * Mapper between {@link AttemptToDisablePayInResponse} and protobuf {@link
 * DisablePayInEventResponse}.
 */
public class DisablePayInResponseMapper
        implements ProtobufMapperRegistry.Mapper<
                AttemptToDisablePayInResponse, DisablePayInEventResponse> {

    @Override
    public DisablePayInEventResponse toProtobuf(AttemptToDisablePayInResponse model) {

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
                DisablePayInEventResponse.newBuilder()
                        .setCorrelationId(CorrelationId.getScopedValue().value())
                        .setSessionId(SessionId.getScopedValue().value())
                        .setSource(
                                Common.Source.newBuilder()
                                        .setCountryCode(CountryCode.getScopedValue().value())
                                        .setBusinessUnitId(BusinessUnitId.getScopedValue().value())
                                        .setWorkstationId(WorkstationId.getScopedValue().value())
                                        .setDeviceType(DeviceType.getScopedValue().value()));

        // OK and IN_PROGRESS pass through under the same names, and the other five domain codes
        // collapse into ERROR. This is an exhaustive enum switch with no default, so any new
        // domain constant is a compile error here until it is mapped.
        var resultCode =
                switch (model.resultCode()) {
                    case OK -> DisablePayInEventResponse.ResultCode.OK;
                    case ERROR, UNEXPECTED_LOGIN, DECLINED, BUSY, INSERT_CASH ->
                            DisablePayInEventResponse.ResultCode.ERROR;
                    case IN_PROGRESS -> DisablePayInEventResponse.ResultCode.IN_PROGRESS;
                };

        // This is still the builder above, because protobuf setters return the builder itself. The
        // new name only marks that the code is now set.
        var builderWithResultCode = builder.setResultCode(resultCode);

        // Without text, the domain name stands in: DECLINED with null text becomes code ERROR with
        // text "DECLINED". Protobuf setters reject null, so this branch also keeps a null away
        // from setResultText.
        Optional.ofNullable(model.resultText())
                .ifPresentOrElse(
                        builderWithResultCode::setResultText,
                        () -> builderWithResultCode.setResultText(model.resultCode().name()));

        return builderWithResultCode.build();
    }

    @Override
    public AttemptToDisablePayInResponse fromProtobuf(DisablePayInEventResponse protobuf) {

        // A message holding ERROR comes back as ERROR even if the domain code was DECLINED or
        // BUSY. valueOf throws IllegalArgumentException for a protobuf code name that has no
        // domain constant. Correlation id and device type are not read into the record.
        return new AttemptToDisablePayInResponse(
                CountryCode.of(protobuf.getSource().getCountryCode()),
                BusinessUnitId.of(protobuf.getSource().getBusinessUnitId()),
                WorkstationId.of(protobuf.getSource().getWorkstationId()),
                SessionId.of(protobuf.getSessionId()),
                ResultCode.valueOf(protobuf.getResultCode().name()),
                protobuf.getResultText());
    }
}

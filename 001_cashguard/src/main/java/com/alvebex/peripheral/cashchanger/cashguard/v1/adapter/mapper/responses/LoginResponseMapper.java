/*
 * Maps the result of a login attempt between the domain AttemptToLoginResponse record and the
 * protobuf LoginResponse message, as a Mapper used via ProtobufMapperRegistry. Outbound, the
 * header fields come from the getScopedValue() accessors, while the model supplies the result
 * code, text and the optional lost-order deposited and dispensed amounts. Inbound, all of these
 * are read from the message into a new record, with the text placed before the two amounts in the
 * constructor.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.responses;

import com.alvebex.device.protobuf.cashchanger.v1.LoginResponse;
import com.alvebex.device.protobuf.cashchanger.v1.common.Common;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.ProtobufMapperRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.DeviceType;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToLoginResponse;

import java.util.Optional;

/**
 * Mapper between {@link AttemptToLoginResponse} and protobuf {@link LoginResponse}.
 */
public class LoginResponseMapper
        implements ProtobufMapperRegistry.Mapper<AttemptToLoginResponse, LoginResponse> {

    @Override
    public LoginResponse toProtobuf(AttemptToLoginResponse model) {

        // @formatter:off
        /*
        - correlationId
        - sessionId
        - source
            - countryCode
            - businessUnitId
            - workstationId
            - deviceType
        - amountDepositedInLostOrder
        - amountDispensedInLostOrder
        - resultCode
        - resultText
         */
        // @formatter:on

        var builder =
                LoginResponse.newBuilder()
                        .setCorrelationId(CorrelationId.getScopedValue().value())
                        .setSessionId(SessionId.getScopedValue().value())
                        .setSource(
                                Common.Source.newBuilder()
                                        .setCountryCode(CountryCode.getScopedValue().value())
                                        .setBusinessUnitId(BusinessUnitId.getScopedValue().value())
                                        .setWorkstationId(WorkstationId.getScopedValue().value())
                                        .setDeviceType(DeviceType.getScopedValue().value()));

        // Only the login response has its own UNEXPECTED_LOGIN code, so that domain code passes
        // through intact. ERROR, DECLINED, BUSY and INSERT_CASH all become ERROR. The switch has
        // no default, so a new domain constant must be added here before it compiles.
        var resultCode =
                switch (model.resultCode()) {
                    case OK -> LoginResponse.ResultCode.OK;
                    case ERROR, DECLINED, BUSY, INSERT_CASH -> LoginResponse.ResultCode.ERROR;
                    case IN_PROGRESS -> LoginResponse.ResultCode.IN_PROGRESS;
                    case UNEXPECTED_LOGIN -> LoginResponse.ResultCode.UNEXPECTED_LOGIN;
                };

        // This is the same builder instance, since protobuf setters return the builder they
        // modify.
        var builderWithResultCode = builder.setResultCode(resultCode);

        // Null text is replaced by the domain code's name, for example DECLINED with no text goes
        // out as code ERROR with text "DECLINED".
        Optional.ofNullable(model.resultText())
                .ifPresentOrElse(
                        builderWithResultCode::setResultText,
                        () -> builderWithResultCode.setResultText(model.resultCode().name()));

        // Lost-order amounts are set only when present, since protobuf setters reject null. Absent
        // amounts are left unset and read back as protobuf's default value.
        Optional.ofNullable(model.lostOrderDeposited())
                .ifPresent(builderWithResultCode::setAmountDepositedInLostOrder);

        Optional.ofNullable(model.lostOrderDispensed())
                .ifPresent(builderWithResultCode::setAmountDispensedInLostOrder);

        return builderWithResultCode.build();
    }

    @Override
    public AttemptToLoginResponse fromProtobuf(LoginResponse protobuf) {

        // Both lost-order amounts are always read, so an amount never sent comes back as the
        // protobuf default, not null. valueOf throws IllegalArgumentException for a protobuf code
        // name with no domain constant. Correlation id and device type are not copied.
        return new AttemptToLoginResponse(
                CountryCode.of(protobuf.getSource().getCountryCode()),
                BusinessUnitId.of(protobuf.getSource().getBusinessUnitId()),
                WorkstationId.of(protobuf.getSource().getWorkstationId()),
                SessionId.of(protobuf.getSessionId()),
                ResultCode.valueOf(protobuf.getResultCode().name()),
                protobuf.getResultText(),
                protobuf.getAmountDepositedInLostOrder(),
                protobuf.getAmountDispensedInLostOrder());
    }
}

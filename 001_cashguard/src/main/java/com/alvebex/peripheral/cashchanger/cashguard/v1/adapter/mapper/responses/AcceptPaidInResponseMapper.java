/*
 * Converts the outcome of a pay-in attempt between the domain AttemptToPayInResponse record and
 * the protobuf AcceptPaidInResponse message, in both directions, as one Mapper for
 * ProtobufMapperRegistry. On the way out, the correlation id, session id and source block come
 * from the getScopedValue() accessors, not from the model. The result code, amounts, transaction
 * id and text do come from the model. On the way in, each field is read straight from the message
 * and wrapped in its domain type. The two directions are not inverse, because the outbound switch
 * folds several domain codes into one protobuf code.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.responses;

import com.alvebex.device.protobuf.cashchanger.v1.AcceptPaidInResponse;
import com.alvebex.device.protobuf.cashchanger.v1.common.Common;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.ProtobufMapperRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.DeviceType;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.ResultCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToPayInResponse;

import java.util.Optional;

/**
 * Mapper between {@link AttemptToPayInResponse} and protobuf {@link
 * com.alvebex.device.protobuf.cashchanger.v1.AcceptPaidInResponse}.
 */
public class AcceptPaidInResponseMapper
        implements ProtobufMapperRegistry.Mapper<
                AttemptToPayInResponse, AcceptPaidInResponse> {

    @Override
    public AcceptPaidInResponse toProtobuf(AttemptToPayInResponse model) {

        // @formatter:off
        /*
        - correlationId
        - sessionId
        - source
            - countryCode
            - businessUnitId
            - workstationId
            - deviceType
        - amountInserted
        - amountDeposited
        - changeDispensed
        - transactionId
        - resultCode
        - resultText
         */
        // @formatter:on

        var builder =
                AcceptPaidInResponse.newBuilder()
                        .setCorrelationId(CorrelationId.getScopedValue().value())
                        .setSessionId(SessionId.getScopedValue().value())
                        .setSource(
                                Common.Source.newBuilder()
                                        .setCountryCode(CountryCode.getScopedValue().value())
                                        .setBusinessUnitId(BusinessUnitId.getScopedValue().value())
                                        .setWorkstationId(WorkstationId.getScopedValue().value())
                                        .setDeviceType(DeviceType.getScopedValue().value()));

        // Folds the seven domain codes into four protobuf codes. The switch has no default, so a
        // new domain ResultCode constant stops this from compiling until it is placed in a branch.
        var resultCode =
                switch (model.resultCode()) {
                    case OK -> AcceptPaidInResponse.ResultCode.OK;
                    case ERROR, UNEXPECTED_LOGIN, INSERT_CASH ->
                            AcceptPaidInResponse.ResultCode.ERROR;
                    case IN_PROGRESS -> AcceptPaidInResponse.ResultCode.IN_PROGRESS;
                    // BUSY goes out as DECLINED, so reading the message back through fromProtobuf
                    // gives DECLINED, not BUSY.
                    case DECLINED, BUSY -> AcceptPaidInResponse.ResultCode.DECLINED;
                };

        // Protobuf builder setters return the same builder, so this is the builder object from
        // above, now with its code set.
        var builderWithResultCode = builder.setResultCode(resultCode);

        // Each optional value is set only when it is non-null, because protobuf setters reject
        // null. A field left unset later reads back as protobuf's default value rather than null.
        Optional.ofNullable(model.amountInserted())
                .ifPresent(builderWithResultCode::setAmountInserted);
        Optional.ofNullable(model.amountDeposited())
                .ifPresent(builderWithResultCode::setAmountDeposited);
        Optional.ofNullable(model.changeDispensed())
                .ifPresent(builderWithResultCode::setChangeDispensed);
        Optional.ofNullable(model.transactionId())
                .ifPresent(builderWithResultCode::setTransactionId);

        // A missing text falls back to the domain code's name, not the mapped one: a BUSY result
        // with null text is sent as code DECLINED with text "BUSY".
        Optional.ofNullable(model.resultText())
                .ifPresentOrElse(
                        builderWithResultCode::setResultText,
                        () -> builderWithResultCode.setResultText(model.resultCode().name()));

        return builderWithResultCode.build();
    }

    @Override
    public AttemptToPayInResponse fromProtobuf(AcceptPaidInResponse protobuf) {

        // Correlation id and device type are not copied into the model. ResultCode.valueOf matches
        // by constant name and throws IllegalArgumentException when the protobuf code's name has
        // no domain constant.
        return new AttemptToPayInResponse(
                CountryCode.of(protobuf.getSource().getCountryCode()),
                BusinessUnitId.of(protobuf.getSource().getBusinessUnitId()),
                WorkstationId.of(protobuf.getSource().getWorkstationId()),
                SessionId.of(protobuf.getSessionId()),
                protobuf.getAmountInserted(),
                protobuf.getAmountDeposited(),
                protobuf.getChangeDispensed(),
                protobuf.getTransactionId(),
                ResultCode.valueOf(protobuf.getResultCode().name()),
                protobuf.getResultText());
    }
}

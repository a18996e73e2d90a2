/*
 * Converts error notifications between the domain record and the ErrorEvent protobuf message,
 * copying the session id, the four source fields, the error code and the error message. Outgoing,
 * each identifier is written through its value() accessor. Incoming, each string is wrapped back
 * by its domain factory.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.events;

import com.alvebex.device.protobuf.cashchanger.v1.common.Common;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.ErrorEvent;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.ProtobufMapperRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.DeviceType;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.events.ErrorNotification;

import java.util.Optional;

public class ErrorNotificationMapper implements
    ProtobufMapperRegistry.Mapper<ErrorNotification, ErrorEvent> {

    @Override
    public ErrorEvent toProtobuf(ErrorNotification model) {
        ErrorEvent.Builder builder = ErrorEvent.newBuilder()
            .setSessionId(model.sessionId().value())
            .setSource(Common.Source.newBuilder()
                .setCountryCode(model.countryCode().value())
                .setBusinessUnitId(model.businessUnitId().value())
                .setWorkstationId(model.workstationId().value())
                .setDeviceType(model.deviceType().value()));

        // Error code and message may be null on the domain side, and protobuf setters throw on
        // null, so each is set only when present and otherwise stays at the message default.
        Optional.ofNullable(model.errorCode()).ifPresent(builder::setErrorCode);
        Optional.ofNullable(model.errorMessage()).ifPresent(builder::setErrorMessage);

        return builder.build();
    }

    /**
     * No presence check is made here, so a field left unset on the way out comes back as its
     * protobuf default rather than null.
     */
    @Override
    public ErrorNotification fromProtobuf(ErrorEvent protobuf) {
        return new ErrorNotification(
            CountryCode.of(protobuf.getSource().getCountryCode()),
            BusinessUnitId.of(protobuf.getSource().getBusinessUnitId()),
            WorkstationId.of(protobuf.getSource().getWorkstationId()),
            DeviceType.of(protobuf.getSource().getDeviceType()),
            SessionId.of(protobuf.getSessionId()),
            protobuf.getErrorCode(),
            protobuf.getErrorMessage());
    }
}

/*
 * Converts amount update notifications between the domain record and the AmountUpdateEvent
 * protobuf message, carrying the session, the source fields, the currency and the amount both
 * ways. Outgoing, identifiers are written with toString and the currency as its ISO code.
 * Incoming, each string is wrapped by the matching domain factory and the code is turned back into
 * a Currency.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.events;

import com.alvebex.device.protobuf.cashchanger.v1.common.Common;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.AmountUpdateEvent;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.ProtobufMapperRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.DeviceType;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.events.AmountUpdateNotification;

import java.util.Currency;
import java.util.Optional;

public class AmountUpdateNotificationMapper implements
    ProtobufMapperRegistry.Mapper<AmountUpdateNotification, AmountUpdateEvent> {

    @Override
    public AmountUpdateEvent toProtobuf(AmountUpdateNotification model) {
        var builder = AmountUpdateEvent.newBuilder()
            .setSessionId(model.sessionId().toString())
            .setSource(Common.Source.newBuilder()
                .setCountryCode(model.countryCode().toString())
                .setBusinessUnitId(model.businessUnitId().toString())
                .setWorkstationId(model.workstationId().toString())
                .setDeviceType(model.deviceType().toString()));

        // Protobuf setters reject null, so amount and currency are set only when present, and an
        // absent one leaves the message field at its protobuf default.
        Optional.ofNullable(model.amount()).ifPresent(builder::setAmount);
        Optional.ofNullable(model.currency()).map(Currency::getCurrencyCode).ifPresent(builder::setCurrency);

        return builder.build();

    }

    /**
     * Reads every field straight off the message with no presence check, and Currency.getInstance
     * throws IllegalArgumentException for a code it does not know.
     */
    @Override
    public AmountUpdateNotification fromProtobuf(AmountUpdateEvent protobuf) {
        return new AmountUpdateNotification(
            CountryCode.of(protobuf.getSource().getCountryCode()),
            BusinessUnitId.of(protobuf.getSource().getBusinessUnitId()),
            WorkstationId.of(protobuf.getSource().getWorkstationId()),
            DeviceType.of(protobuf.getSource().getDeviceType()),
            SessionId.of(protobuf.getSessionId()),
            Currency.getInstance(protobuf.getCurrency()),
            protobuf.getAmount());
    }
}

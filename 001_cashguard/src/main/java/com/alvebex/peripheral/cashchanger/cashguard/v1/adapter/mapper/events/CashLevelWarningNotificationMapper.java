/*
 * Converts cash level warning notifications between the domain record and CashLevelWarningEvent,
 * turning each domain warning object into one repeated item and back. Each item carries
 * denomination, currency code, warning level and delta, while the session and source fields sit
 * once on the event. Both directions translate between the domain warning level and the protobuf
 * enum through a switch, and a level the protobuf enum cannot name travels as the number -1.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.events;

import com.alvebex.device.protobuf.cashchanger.v1.common.Common;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.CashLevelWarningEvent;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.CashLevelWarningItem;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.ProtobufMapperRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.DeviceType;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.events.CashLevelWarningNotification;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.events.CashLevelWarningObject;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.events.WarningLevelDomain;

import java.util.Currency;
import java.util.List;
import java.util.Optional;

public class CashLevelWarningNotificationMapper implements
    ProtobufMapperRegistry.Mapper<CashLevelWarningNotification, CashLevelWarningEvent> {

    @Override
    public CashLevelWarningEvent toProtobuf(CashLevelWarningNotification model) {
        CashLevelWarningEvent.Builder builder = CashLevelWarningEvent.newBuilder()
            .setSessionId(model.sessionId().toString())
            .setSource(Common.Source.newBuilder()
                .setCountryCode(model.countryCode().toString())
                .setBusinessUnitId(model.businessUnitId().toString())
                .setWorkstationId(model.workstationId().toString())
                .setDeviceType(model.deviceType().toString()));

        // Items are added in list order, so the event's items keep the same order as the domain
        // objects.
        model.cashLevelWarningObjects().forEach(cashLevelWarningObject -> {
            CashLevelWarningItem.Builder itemBuilder = CashLevelWarningItem.newBuilder()
                .setCurrency(cashLevelWarningObject.currency().getCurrencyCode())
                .setDenomination(cashLevelWarningObject.denomination());

            // The switch lists every domain level, so adding a constant to WarningLevelDomain
            // stops this from compiling until a case is added.
            CashLevelWarningItem.WarningLevel warningLevel =
                switch (cashLevelWarningObject.warningLevelDomain()) {
                    case EMPTY -> CashLevelWarningItem.WarningLevel.EMPTY;
                    case LOW -> CashLevelWarningItem.WarningLevel.LOW;
                    case HIGH -> CashLevelWarningItem.WarningLevel.HIGH;
                    case FULL -> CashLevelWarningItem.WarningLevel.FULL;
                    case UNKNOWN -> CashLevelWarningItem.WarningLevel.UNRECOGNIZED;
                };

            // UNRECOGNIZED has no number of its own, so an unknown level goes out as -1.
            var cashLevelWarningItemBuilder =
                warningLevel == CashLevelWarningItem.WarningLevel.UNRECOGNIZED
                    ? itemBuilder.setWarningLevelValue(-1) : itemBuilder.setWarningLevel(warningLevel);

            // A null delta is sent as -1, and reading the event back yields -1 rather than null,
            // since fromProtobuf copies getDelta as is.
            Optional.ofNullable(cashLevelWarningObject.delta())
                .ifPresentOrElse(cashLevelWarningItemBuilder::setDelta,
                    () -> cashLevelWarningItemBuilder.setDelta(-1));

            // Passing the builder makes addItems build the item here, after the warning level and
            // delta have been set.
            builder.addItems(cashLevelWarningItemBuilder);

        });

        return builder.build();
    }

    @Override
    public CashLevelWarningNotification fromProtobuf(CashLevelWarningEvent protobuf) {

        // Each item becomes one CashLevelWarningObject, and every object gets the event's single
        // session id.
        List<CashLevelWarningObject> cashLevelWarningObjects = protobuf.getItemsList().stream().map(
            item -> {
                Integer denomination = item.getDenomination();
                // A currency code Currency does not know makes getInstance throw
                // IllegalArgumentException, which aborts the whole conversion.
                Currency currency = Currency.getInstance(item.getCurrency());
                // Protobuf reports UNRECOGNIZED for any wire number outside the enum, so an item
                // sent with -1 for UNKNOWN comes back as UNKNOWN.
                WarningLevelDomain warningLevelDomain = switch (item.getWarningLevel()) {
                    case EMPTY -> WarningLevelDomain.EMPTY;
                    case LOW -> WarningLevelDomain.LOW;
                    case HIGH -> WarningLevelDomain.HIGH;
                    case FULL -> WarningLevelDomain.FULL;
                    case UNRECOGNIZED -> WarningLevelDomain.UNKNOWN;
                };
                return new CashLevelWarningObject(denomination, currency, warningLevelDomain,
                    item.getDelta(), SessionId.of(protobuf.getSessionId()));
            }).toList();

        return new CashLevelWarningNotification(
            CountryCode.of(protobuf.getSource().getCountryCode()),
            BusinessUnitId.of(protobuf.getSource().getBusinessUnitId()),
            WorkstationId.of(protobuf.getSource().getWorkstationId()),
            DeviceType.of(protobuf.getSource().getDeviceType()),
            SessionId.of(protobuf.getSessionId()),
            cashLevelWarningObjects
        );
    }
}

/*
 * Converts the cashier login request between its domain model and protobuf message. toProtobuf
 * adds the cashier id, an optional currency code and the user's language to the scoped envelope.
 * fromProtobuf rebuilds a Currency and a Locale, taking the locale's country from the Source
 * block.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.requests;

import com.alvebex.device.protobuf.cashchanger.v1.LoginRequest;
import com.alvebex.device.protobuf.cashchanger.v1.common.Common;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.ProtobufMapperRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.BusinessUnitId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CountryCode;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.DeviceType;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.WorkstationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToLogin;

import java.util.Currency;
import java.util.Locale;
import java.util.Optional;

public class LoginRequestMapper implements ProtobufMapperRegistry.Mapper<AttemptToLogin, LoginRequest> {

  @Override
  public LoginRequest toProtobuf(AttemptToLogin model) {
    var builder = LoginRequest.newBuilder().setCorrelationId(CorrelationId.getScopedValue().value()).setSessionId(
            SessionId.getScopedValue().value()).setSource(
            Common.Source.newBuilder().setCountryCode(CountryCode.getScopedValue().value()).setBusinessUnitId(
                    BusinessUnitId.getScopedValue().value()).setWorkstationId(
                    WorkstationId.getScopedValue().value()).setDeviceType(DeviceType.getScopedValue().value()))
        .setCashierId(model.cashierId());

    // A Currency such as EUR is sent as its code "EUR"; a null currency leaves the field unset.
    Optional.ofNullable(model.currency()).map(Currency::getCurrencyCode).ifPresent(builder::setCurrency);
    // Only the language part of the locale is sent, so model.userLocale() must be non-null.
    Optional.of(model.userLocale().getLanguage()).ifPresent(builder::setUserLanguage);

    return builder.build();
  }

  @Override
  public AttemptToLogin fromProtobuf(LoginRequest protobuf) {
    // Currency.getInstance throws IllegalArgumentException for an unset or unknown code. The
    // locale pairs the sent language with the source country, so a model locale of en_US mapped
    // while the scoped country code is SE comes back as en_SE.
    return new AttemptToLogin(protobuf.getCashierId(), Currency.getInstance(protobuf.getCurrency()),
        Locale.of(protobuf.getUserLanguage(), protobuf.getSource().getCountryCode()));
  }
}

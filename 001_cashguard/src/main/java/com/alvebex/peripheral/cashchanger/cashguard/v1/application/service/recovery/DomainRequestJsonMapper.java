/*
 * Jackson mix-in that gives DomainRequest polymorphic JSON. RecoveryService registers it with
 * addMixIn, so that mapper writes each DomainRequest with a "type" property holding the subtype
 * name. When reading, the mapper uses that property to pick the concrete class. The class has no
 * members; only its annotations matter.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.service.recovery;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToAcceptPaidIn;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToDisablePayIn;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToEnablePayIn;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToExchange;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToLogin;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToLogout;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToPayOut;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToRegret;

/**
 * With Id.NAME the value stored in "type" is the logical name listed below, not a class name; for
 * example, an AttemptToLogin is written with "type":"AttemptToLogin".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
  // A request subtype missing from this list has no name this mapper can resolve when reading, so
  // each new request type needs an entry here.
  @JsonSubTypes.Type(value = AttemptToAcceptPaidIn.class, name = "AttemptToAcceptPaidIn"),
  @JsonSubTypes.Type(value = AttemptToEnablePayIn.class, name = "AttemptToEnablePayIn"),
  @JsonSubTypes.Type(value = AttemptToDisablePayIn.class, name = "AttemptToDisablePayIn"),
  @JsonSubTypes.Type(value = AttemptToLogin.class, name = "AttemptToLogin"),
  @JsonSubTypes.Type(value = AttemptToLogout.class, name = "AttemptToLogout"),
  @JsonSubTypes.Type(value = AttemptToRegret.class, name = "AttemptToRegret"),
  @JsonSubTypes.Type(value = AttemptToExchange.class, name = "AttemptToExchange"),
  @JsonSubTypes.Type(value = AttemptToPayOut.class, name = "AttemptToPayOut")
})
public class DomainRequestJsonMapper {
}

/*
 * Jackson mix-in for DomainResponse, registered on RecoveryService's ObjectMapper next to the
 * request mix-in. It adds a "type" property when writing and selects the concrete response class
 * from that property when reading. Like the request mix-in, it is an empty class that only carries
 * these annotations.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.service.recovery;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToDisablePayInResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToEnablePayInResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToExchangeResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToLoginResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToLogoutResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToPayInResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToPayOutResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToRegretResponse;

/**
 * The names are given explicitly, so renaming a Java class keeps earlier files readable. Changing
 * a name string here instead makes stored values that use the old name unreadable.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
  // Names are resolved only within this list. The pay-in response is AttemptToPayInResponse, while
  // the matching request side lists AttemptToAcceptPaidIn and AttemptToEnablePayIn under their own
  // names.
  @JsonSubTypes.Type(value = AttemptToPayInResponse.class, name = "AttemptToPayInResponse"),
  @JsonSubTypes.Type(
      value = AttemptToEnablePayInResponse.class,
      name = "AttemptToEnablePayInResponse"),
  @JsonSubTypes.Type(
      value = AttemptToDisablePayInResponse.class,
      name = "AttemptToDisablePayInResponse"),
  @JsonSubTypes.Type(value = AttemptToLoginResponse.class, name = "AttemptToLoginResponse"),
  @JsonSubTypes.Type(value = AttemptToLogoutResponse.class, name = "AttemptToLogoutResponse"),
  @JsonSubTypes.Type(value = AttemptToRegretResponse.class, name = "AttemptToRegretResponse"),
  @JsonSubTypes.Type(value = AttemptToExchangeResponse.class, name = "AttemptToExchangeResponse"),
  @JsonSubTypes.Type(value = AttemptToPayOutResponse.class, name = "AttemptToPayOutResponse"),
})
public class DomainResponseJsonMapper {}

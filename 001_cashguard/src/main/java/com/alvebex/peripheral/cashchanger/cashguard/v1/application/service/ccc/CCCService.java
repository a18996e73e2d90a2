/*
 * Fetches this workstation's CashGuardConfig from the customer-controlled config client. Both
 * constructors build a Jackson mapper that knows CashGuardConfig as a subtype. The public one
 * wraps that mapper in an HTTP client, and the protected one takes a client passed in.
 * getConfiguration then asks the client for the workstation-level value of KIND, using the tenant,
 * business unit and workstation from the credentials, and returns null when nothing is found or
 * the lookup fails.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.service.ccc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.alvebex.client.base.ClientCircuitBreaker;
import com.alvebex.client.ccc.CccHttpClient;
import com.alvebex.client.ccc.CustomerControlledConfig;
import com.alvebex.client.ccc.JacksonValueMapper;
import com.alvebex.client.ccc.Kind;
import com.alvebex.client.ccc.ValueMapper;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.CashGuardConfig;

import grpc.connector.ClientCredentials;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

public class CCCService {

  private final ClientCredentials clientCredentials;
  private final ValueMapper mapper;
  private final CustomerControlledConfig client;

  public CCCService(ClientCredentials clientCredentials) {
    var objectMapper = new ObjectMapper();
    objectMapper.registerSubtypes(CashGuardConfig.class);
    mapper = new JacksonValueMapper(objectMapper);
    client = new CccHttpClient(mapper);
    this.clientCredentials = clientCredentials;
  }

  /**
   * Does the same mapper setup as the public constructor, but the given client replaces the HTTP
   * client, so lookups go to whatever object is passed in.
   */
  protected CCCService(
      ClientCredentials clientCredentials, CustomerControlledConfig testClient) {
    var objectMapper = new ObjectMapper();
    objectMapper.registerSubtypes(CashGuardConfig.class);
    mapper = new JacksonValueMapper(objectMapper);
    client = testClient;
    this.clientCredentials = clientCredentials;
  }

  private static final Kind<CashGuardConfig> KIND =
      new Kind<CashGuardConfig>() {

        public String kind() {
          return "cpy.hps-cashchanger-cashguard.v1";
        }

        public Class<CashGuardConfig> type() {
          return CashGuardConfig.class;
        }
      };

  public CashGuardConfig getConfiguration() {
    // A new random id is made on every call and sent with that single lookup.
    var correlationId = UUID.randomUUID().toString();
    Optional<CashGuardConfig> cashGuardConfig;
    try {
      cashGuardConfig =
          ClientCircuitBreaker.circuitBreak(
              () ->
                  client.getWorkstationLevel(
                      KIND,
                      correlationId,
                      clientCredentials.tenantId(),
                      clientCredentials.businessUnitId(),
                      clientCredentials.workstationId()));
    } catch (IOException e) {
      // An IOException from the guarded call is treated the same as having no configuration, so
      // callers of getConfiguration must check the result for null.
      cashGuardConfig = Optional.empty();
    }

    return cashGuardConfig.orElse(null);
  }
}

/*
 * Serves the client-to-server half of a bidirectional notification stream and routes each inbound
 * message by its payload case. A connect message registers the sender's tenant and source with the
 * publishing service and gets no reply. Exchange, cancel-exchange and regret messages are mapped
 * to domain requests and run against the exchange or regret service, inside scoped values and log
 * labels built from the request. Each reply goes to the shared response observer and carries the
 * request's correlation id. When the inbound stream completes, the outbound one is completed too;
 * an inbound error is only logged.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.in.grpc;

import com.alvebex.device.protobuf.cashchanger.v1.notifications.CancelExchangeResponse;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.ExchangeResponse;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.RegretResponse;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.ToClientNotificationMessage;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.ToServerNotificationMessage;
import com.alvebex.grpc.server.ClientContext;
import com.alvebex.logging.LogLabels;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.ProtobufMapperRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.NotificationPublishingService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.server.exchange.CashGuardExchangeService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.server.regret.CashGuardRegretService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.TenantId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToCancelExchange;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToExchange;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToRegret;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.exceptions.GrpcServerException;

import grpc.connector.ClientCredentials;

import io.grpc.stub.StreamObserver;

import lombok.extern.slf4j.Slf4j;

/**
 * Handles incoming gRPC exchange and regret requests.
 *
 * <p>This class processes requests from the gRPC client, mapping them from protobuf messages to
 * domain model objects and back for responses. It interacts with services such as {@link
 * CashGuardExchangeService} and {@link CashGuardRegretService} to handle the business logic of
 * exchanges and regrets.
 */
@Slf4j
public class NotificationMessageHandler implements StreamObserver<ToServerNotificationMessage> {

  /**
   * Outbound side of the same call; every reply to this client is written here, and it is
   * completed when the client completes its side.
   */
  private final StreamObserver<ToClientNotificationMessage> responseObserver;
  private final NotificationPublishingService notificationPublishingService;
  private final ProtobufMapperRegistry mappers;
  private final CashGuardExchangeService exchangeService;
  private final CashGuardRegretService regretService;
  /**
   * Exchange, cancel-exchange and regret take their tenant from these credentials, while
   * handleConnect reads the tenant from ClientContext instead.
   */
  private final ClientCredentials credentials;

  public NotificationMessageHandler(
      StreamObserver<ToClientNotificationMessage> responseObserver,
      NotificationPublishingService notificationPublishingService,
      ProtobufMapperRegistry mappers,
      CashGuardExchangeService exchangeService,
      CashGuardRegretService regretService,
      ClientCredentials credentials) {
    this.responseObserver = responseObserver;
    this.notificationPublishingService = notificationPublishingService;
    this.mappers = mappers;
    this.exchangeService = exchangeService;
    this.regretService = regretService;
    this.credentials = credentials;
  }

  @Override
  public void onNext(ToServerNotificationMessage message) {
    // A message with no payload, or a case not listed here, falls to the default branch and throws
    // GrpcServerException with a null cause; nothing is written to the response observer for it.
    switch (message.getPayloadCase()) {
      case CONNECT_REQUEST -> handleConnect(message);
      case EXCHANGE_REQUEST -> handleExchange(message);
      case CANCEL_EXCHANGE_REQUEST -> handleCancelExchange(message);
      case REGRET_REQUEST -> handleRegret(message);
      default ->
          throw new GrpcServerException(
              "Unknown payload type: %s".formatted(message.getPayloadCase()), null);
    }
  }

  @Override
  public void onError(Throwable throwable) {
    // responseObserver is neither completed nor failed here.
    log.error("Error in notification stream", throwable);
  }

  @Override
  public void onCompleted() {
    log.debug("Notification stream completed");
    // Ends the outbound side once the client has ended its inbound side.
    responseObserver.onCompleted();
  }

  private void handleConnect(ToServerNotificationMessage message) {
    log.debug("Notification request received from client [{}]", message);
    var source = message.getConnectRequest().getSource();
    // The tenant comes from the current ClientContext rather than from credentials.
    var tenantId = TenantId.of(ClientContext.of().getTenantId());
    var cashChangerIdentity = new CashChangerIdentity(tenantId, source);
    notificationPublishingService.registerDeviceIdentity(cashChangerIdentity);
  }

  private void handleExchange(ToServerNotificationMessage message) {
    log.debug("Exchange request received from client [{}]", message);
    // This outer scope binds only the envelope's correlation id.
    // ScopedValueHelper.setLabelsFromSource reads the correlation id through
    // CorrelationId.getScopedValue(), so the log labels get the envelope's id, while the inner
    // scope and the reply use the id inside exchangeRequest.
    ScopedValue.where(CorrelationId.SCOPED_CORRELATION_ID, CorrelationId.of(message.getCorrelationId()))
        .run(
            () -> {
              var exchangeRequest = message.getExchangeRequest();
              var source = exchangeRequest.getSource();
              // Mapping runs before the labels are opened, so a mapping failure is logged without
              // request labels and produces no reply.
              var attemptToExchange =
                  mappers.toDomain(exchangeRequest, AttemptToExchange.class);
              // try-with-resources closes the labels after the service call and the reply, whether
              // or not either throws.
              try (LogLabels labels = LogLabels.labels()) {
                // This is the id inside exchangeRequest, not the envelope's. It rebinds
                // SCOPED_CORRELATION_ID in the nested scope and is echoed back in the reply.
                var correlationId = CorrelationId.of(exchangeRequest.getCorrelationId());
                var tenantId = TenantId.of(credentials.tenantId());
                var sessionId = SessionId.of(exchangeRequest.getSessionId());
                ScopedValueHelper.setLabelsFromSource(labels, tenantId, sessionId, source);
                // The nested scope lets service code read the tenant, country, business unit,
                // workstation, session and device type of this request, with the correlation id
                // rebound to the request's own.
                ScopedValueHelper.setScopeFromSource(correlationId, tenantId, sessionId, source)
                    .run(
                        () -> {
                          log.debug("Got request to exchange: {}", exchangeRequest);
                          // The response is built only after this call returns; if it throws, no
                          // reply is sent and the exception leaves onNext.
                          var attemptToExchangeResponse = exchangeService.exchange(attemptToExchange);
                          var exchangeResponse =
                              mappers.fromModel(attemptToExchangeResponse, ExchangeResponse.class);
                          var responseMessage =
                              ToClientNotificationMessage.newBuilder()
                                  .setExchangeResponse(exchangeResponse)
                                  .setCorrelationId(correlationId.value())
                                  .build();
                          // Each handled request yields at most one reply on the shared observer,
                          // tagged so the client can pair it with its request.
                          responseObserver.onNext(responseMessage);
                        });
              }
            });
  }

  /**
   * Follows the same scope, label and reply steps as handleExchange, but calls
   * exchangeService.cancelExchange and answers with a CancelExchangeResponse.
   */
  private void handleCancelExchange(ToServerNotificationMessage message) {
    log.debug("Cancel exchange request received from client [{}]", message);

    ScopedValue.where(CorrelationId.SCOPED_CORRELATION_ID, CorrelationId.of(message.getCorrelationId()))
        .run(
            () -> {
              var cancelExchangeRequest = message.getCancelExchangeRequest();
              var source = cancelExchangeRequest.getSource();
              var attemptToCancelExchange =
                  mappers.toDomain(cancelExchangeRequest, AttemptToCancelExchange.class);

              try (LogLabels labels = LogLabels.labels()) {
                // As in handleExchange, the labels carry the envelope's correlation id, while the
                // scope and the reply carry this inner one.
                var correlationId = CorrelationId.of(cancelExchangeRequest.getCorrelationId());
                var tenantId = TenantId.of(credentials.tenantId());
                var sessionId = SessionId.of(cancelExchangeRequest.getSessionId());
                ScopedValueHelper.setLabelsFromSource(labels, tenantId, sessionId, source);
                ScopedValueHelper.setScopeFromSource(correlationId, tenantId, sessionId, source)
                    .run(
                        () -> {
                          log.debug("Got request to cancel exchange: {}", cancelExchangeRequest);
                          var attemptToCancelExchangeResponse =
                              exchangeService.cancelExchange(attemptToCancelExchange);
                          var cancelExchangeResponse =
                              mappers.fromModel(attemptToCancelExchangeResponse,
                                  CancelExchangeResponse.class);
                          var responseMessage =
                              ToClientNotificationMessage.newBuilder()
                                  .setCancelExchangeResponse(cancelExchangeResponse)
                                  .setCorrelationId(correlationId.value())
                                  .build();

                          responseObserver.onNext(responseMessage);
                        });
              }
            });
  }

  /**
   * Follows the same steps as handleExchange, but sends the request to regretService and answers
   * with a RegretResponse.
   */
  private void handleRegret(ToServerNotificationMessage message) {
    log.debug("Regret request received from client [{}]", message);
    ScopedValue.where(CorrelationId.SCOPED_CORRELATION_ID, CorrelationId.of(message.getCorrelationId()))
        .run(
            () -> {
              var regretRequest = message.getRegretRequest();
              var source = regretRequest.getSource();
              var attemptToRegret = mappers.toDomain(regretRequest, AttemptToRegret.class);

              try (LogLabels labels = LogLabels.labels()) {
                var correlationId = CorrelationId.of(regretRequest.getCorrelationId());
                var tenantId = TenantId.of(credentials.tenantId());
                var sessionId = SessionId.of(regretRequest.getSessionId());
                ScopedValueHelper.setLabelsFromSource(labels, tenantId, sessionId, source);
                ScopedValueHelper.setScopeFromSource(correlationId, tenantId, sessionId, source).run(
                    () -> {
                      log.debug("Got request to regret: {}", regretRequest);
                      // If regret throws, the labels are still closed but no RegretResponse
                      // reaches the client.
                      var attemptToRegretResponse = regretService.regret(attemptToRegret);
                      var regretResponse =
                          mappers.fromModel(attemptToRegretResponse, RegretResponse.class);
                      var responseMessage =
                          ToClientNotificationMessage.newBuilder()
                              .setRegretResponse(regretResponse)
                              .setCorrelationId(correlationId.value())
                              .build();

                      responseObserver.onNext(responseMessage);
                    });
              }
            });
  }
}

/*
 * Serves the bidirectional notification stream RPC. For each client that opens a stream, the
 * outgoing observer is registered with the notification publishing service so notifications can be
 * pushed to that client. A new NotificationMessageHandler receives the client's inbound messages.
 * Each handler gets the same response observer along with the mappers, exchange service, regret
 * service and credentials given to the constructor, so all streams share these collaborators.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.in.grpc;

import com.alvebex.device.protobuf.cashchanger.v1.notifications.StreamingNotificationServiceGrpc;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.ToClientNotificationMessage;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.ToServerNotificationMessage;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.ProtobufMapperRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.NotificationPublishingService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.server.exchange.CashGuardExchangeService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.server.regret.CashGuardRegretService;

import grpc.connector.ClientCredentials;

import io.grpc.stub.StreamObserver;

public class CashChangerNotificationsStream
    extends StreamingNotificationServiceGrpc.StreamingNotificationServiceImplBase {

  private final NotificationPublishingService notificationPublishingService;
  private final ProtobufMapperRegistry mappers;
  private final CashGuardExchangeService exchangeService;
  private final CashGuardRegretService regretService;
  private final ClientCredentials credentials;

  public CashChangerNotificationsStream(
      NotificationPublishingService notificationPublishingService,
      ProtobufMapperRegistry mappers,
      CashGuardExchangeService exchangeService,
      CashGuardRegretService regretService,
      ClientCredentials credentials) {
    this.notificationPublishingService = notificationPublishingService;
    this.mappers = mappers;
    this.exchangeService = exchangeService;
    this.regretService = regretService;
    this.credentials = credentials;
  }

  @Override
  public StreamObserver<ToServerNotificationMessage> stream(
      StreamObserver<ToClientNotificationMessage> responseObserver) {
    // Registration happens before the handler is returned, so pushed notifications can reach the
    // client before it sends its first message.
    notificationPublishingService.registerStream(responseObserver);
    // The returned observer is what gRPC calls with each inbound ToServerNotificationMessage and
    // with the stream's onError or onCompleted.
    return new NotificationMessageHandler(
        responseObserver,
        notificationPublishingService,
        mappers,
        exchangeService,
        regretService,
        credentials);
  }
}

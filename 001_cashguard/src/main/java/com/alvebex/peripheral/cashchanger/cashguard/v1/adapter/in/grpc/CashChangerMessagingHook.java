/*
 * Logs and passes along unary notification exchanges, serving as both the received hook and the
 * completed hook for one request and response pair. Each incoming request is logged at debug level
 * and handed back unchanged. On completion, a response is unwrapped into an Optional, or the error
 * is logged and an empty Optional is returned.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.in.grpc;

import com.alvebex.device.protobuf.cashchanger.v1.notifications.ToClientNotificationMessage;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.ToServerNotificationMessage;
import com.alvebex.grpc.router.DeviceIdentity;
import com.alvebex.grpc.router.unary.UnaryRequestCompletedHook;
import com.alvebex.grpc.router.unary.UnaryRequestReceivedHook;

import java.lang.invoke.MethodHandles;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CashChangerMessagingHook
    implements UnaryRequestCompletedHook<
            ToClientNotificationMessage, ToServerNotificationMessage>,
        UnaryRequestReceivedHook<ToClientNotificationMessage> {

  private static final Logger LOG =
      LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  @Override
  public ToClientNotificationMessage onReceived(DeviceIdentity identity,
      ToClientNotificationMessage request) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Message received from checkout app. Identity: {}, message: {}",
          identity.identity(),
          request);
    }

    // The same request instance is returned, so this hook never alters what it receives.
    return request;
  }

  @Override
  public Optional<ToServerNotificationMessage> onCompleted(DeviceIdentity identity,
      ToClientNotificationMessage request,
      UnaryRequestResult<ToServerNotificationMessage> result) {

    // Only a null response counts as failure, so a present response is returned even if an error
    // is also recorded.
    if (Objects.nonNull(result.response())) {
      return Optional.of(result.response());
    } else {
      LOG.error("Error in response", result.error());
      // An empty Optional tells the caller there is no response to deliver.
      return Optional.empty();
    }
  }

}

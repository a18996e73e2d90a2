/*
 * Names the payload case of a notification message in either direction, such as EXCHANGE_REQUEST,
 * and returns "UNKNOWN" for any other message type.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.in.grpc;

import com.google.protobuf.Message;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.ToClientNotificationMessage;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.ToServerNotificationMessage;
import com.alvebex.grpc.router.OneOfMessageCase;

public class StreamOneOfMessageCase implements OneOfMessageCase {

  @Override
  public String messageCaseToString(Message message) {
    return switch (message) {
      case ToServerNotificationMessage toServer -> toServer.getPayloadCase().name();
      case ToClientNotificationMessage toClient -> toClient.getPayloadCase().name();
      // Only messages of other types reach this branch; a notification message with no payload
      // still returns its not-set case name.
      default -> "UNKNOWN";
    };
  }
}

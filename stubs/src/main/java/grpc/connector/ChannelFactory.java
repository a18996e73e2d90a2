/*
 * Stand-in for the maker's gRPC connector library (not available here): builds the outbound channel
 * to the peripheral host. PERIPHERAL_HOST (host:port) points it at a plaintext host instead.
 */
package grpc.connector;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

public final class ChannelFactory {

  private ChannelFactory() {}

  public static ChannelFactory create() {
    return new ChannelFactory();
  }

  /** Plaintext channel to PERIPHERAL_HOST when set, otherwise TLS to the given target. */
  public ManagedChannel newChannel(String target) {
    String host = System.getenv("PERIPHERAL_HOST");
    if (host != null && !host.isBlank()) {
      return ManagedChannelBuilder.forTarget(host).usePlaintext().build();
    }
    return ManagedChannelBuilder.forTarget(target).useTransportSecurity().build();
  }
}

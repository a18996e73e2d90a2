/*
 * Stand-in for the maker's gRPC connector library (not available here): the identity of this
 * workstation and the call credentials that carry its access token.
 */
package grpc.connector;

import io.grpc.CallCredentials;
import io.grpc.Metadata;
import java.util.concurrent.Executor;

public record ClientCredentials(
    String tenantId, String countryCode, String businessUnitId, String workstationId,
    String accessToken) {

  private static final Metadata.Key<String> AUTHORIZATION =
      Metadata.Key.of("Authorization", Metadata.ASCII_STRING_MARSHALLER);

  /** Sends "Authorization: Bearer token" on every call. */
  public CallCredentials callCredentials() {
    return new CallCredentials() {
      @Override
      public void applyRequestMetadata(RequestInfo info, Executor executor, MetadataApplier applier) {
        Metadata headers = new Metadata();
        if (accessToken != null) {
          headers.put(AUTHORIZATION, "Bearer " + accessToken);
        }
        applier.apply(headers);
      }
    };
  }

  @Override
  public String toString() {
    return tenantId + "/" + countryCode + "/" + businessUnitId + "/" + workstationId;
  }
}

/*
 * Stand-in for the maker's gRPC connector library (not available here): reads the workstation's
 * identity from TENANT_ID, COUNTRY_CODE, BUSINESS_UNIT_ID, WORKSTATION_ID and ACCESS_TOKEN.
 */
package grpc.connector;

public final class CredentialsFactory {

  private CredentialsFactory() {}

  public static CredentialsFactory create() {
    return new CredentialsFactory();
  }

  public ClientCredentials getCredentials() {
    return new ClientCredentials(
        System.getenv("TENANT_ID"),
        System.getenv("COUNTRY_CODE"),
        System.getenv("BUSINESS_UNIT_ID"),
        System.getenv("WORKSTATION_ID"),
        System.getenv("ACCESS_TOKEN"));
  }
}

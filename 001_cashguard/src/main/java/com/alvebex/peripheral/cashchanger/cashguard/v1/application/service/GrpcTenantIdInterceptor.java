/*
 * Client interceptor that adds a tenant id header to every gRPC call made through a channel it
 * wraps. It reads the value from freshly created credentials at the moment each call starts.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.service;

import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.TenantId;

import grpc.connector.ClientCredentials;
import grpc.connector.CredentialsFactory;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

/** Intercept calls to add the tenant id header to the call. */
public class GrpcTenantIdInterceptor implements ClientInterceptor {

  /**
   * Header key named by TenantId.headerKey(), with its value sent as an ASCII string.
   */
  public static final Metadata.Key<String> KEY =
      Metadata.Key.of(TenantId.headerKey(), Metadata.ASCII_STRING_MARSHALLER);

  @Override
  public <T, U> ClientCall<T, U> interceptCall(
      MethodDescriptor<T, U> methodDescriptor, CallOptions callOptions, Channel channel) {
    return new ForwardingClientCall.SimpleForwardingClientCall<T, U>(
        channel.newCall(methodDescriptor, callOptions)) {

      @Override
      public void start(ClientCall.Listener<U> responseListener, Metadata headers) {
        // Credentials are obtained anew for each call, so a changed tenant id applies from the
        // next call onward; the header must be added before super.start sends the headers.
        ClientCredentials clientCredentials = CredentialsFactory.create().getCredentials();
        headers.put(KEY, clientCredentials.tenantId());
        super.start(responseListener, headers);
      }
    };
  }
}

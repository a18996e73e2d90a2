/*
 * Reads the Authorization and tenant-id headers of each incoming gRPC call and builds a
 * feature-flag context from them. A missing or empty header counts as null. A non-null tenant id
 * from that feature-flag context replaces the header value. The final tenant id and token go into
 * a ClientContext. Its gRPC Context is then attached to the call, so the rest of the handler chain
 * runs inside it.
 */
package com.alvebex.peripheral.cashchanger.cashguard.startup;

import com.alvebex.grpc.server.ClientContext;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.TenantId;

import feature.flags.context.ContextFactory;
import feature.flags.context.Token;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

import java.util.Optional;
import java.util.function.Predicate;

/**
 * Interceptor that parses the token and tenant-id from the headers and adds them to the context.
 */
public class ParseTokenInterceptor implements ServerInterceptor {

  public static final Context.Key<feature.flags.context.Context> FEATURE_FLAG_CONTEXT =
      Context.key("FEATURE_FLAG_CONTEXT");
  public static final Context.Key<TenantId> TENANT_ID = Context.key("TENANT_ID");
  public static final Context.Key<CorrelationId> CORRELATION_ID = Context.key("CORRELATION_ID");
  private static final Metadata.Key<String> AUTHORIZATION_HEADER =
      Metadata.Key.of("Authorization", Metadata.ASCII_STRING_MARSHALLER);
  private static final Metadata.Key<String> TENANT_ID_HEADER =
      Metadata.Key.of("tenant-id", Metadata.ASCII_STRING_MARSHALLER);

  @Override
  public <R, S> ServerCall.Listener<R> interceptCall(
      ServerCall<R, S> call, Metadata headers, ServerCallHandler<R, S> next) {

    // An empty header becomes null, the same as an absent one, so later code only has to test for
    // null.
    String token =
        Optional.ofNullable(headers.get(AUTHORIZATION_HEADER))
            .filter(Predicate.not(String::isEmpty))
            .orElse(null);

    String tenantId =
        Optional.ofNullable(headers.get(TENANT_ID_HEADER))
            .filter(Predicate.not(String::isEmpty))
            .orElse(null);

    // Build the feature flag context; its tenant id takes precedence over the header
    var featureFlags = ContextFactory.buildContext(tenantId, Token.of(token));

    // Example: header tenant-id "a" with a feature-flag tenant of "b" gives "b". A null
    // feature-flag tenant keeps "a", which can itself be null.
    String tenantIdContext = featureFlags.getTenantId();
    if (tenantIdContext != null) {
      tenantId = tenantIdContext;
    }

    ClientContext clientContext = ClientContext.create(tenantId, Token.of(token));
    // Contexts.interceptCall makes this Context current during every listener callback of the
    // call, not only while this method runs.
    return Contexts.interceptCall(clientContext.grpcContext(), call, headers, next);
  }
}

/*
 * Stand-in for the maker's gRPC server library (not available here): the caller's tenant and token,
 * carried in the io.grpc Context of a call.
 */
package com.alvebex.grpc.server;

import feature.flags.context.Token;
import io.grpc.Context;

public record ClientContext(String tenantId, Token token) {
  private static final Context.Key<ClientContext> KEY = Context.key("CLIENT_CONTEXT");

  public static ClientContext create(String tenantId, Token token) {
    return new ClientContext(tenantId, token);
  }

  /** The context of the current call; empty outside a call. */
  public static ClientContext of() {
    ClientContext current = KEY.get();
    return current != null ? current : new ClientContext(null, Token.of(null));
  }

  public Context grpcContext() {
    return Context.current().withValue(KEY, this);
  }

  public String getTenantId() {
    return tenantId;
  }
}

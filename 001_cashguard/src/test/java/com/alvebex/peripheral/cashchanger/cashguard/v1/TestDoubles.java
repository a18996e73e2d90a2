/*
 * Shared fixtures for the CashGuard tests. A fixed peer source and a scope for tenant t1 let code
 * that reads the request scope run outside gRPC. A proxy SDK double lets each test script only the
 * device calls it cares about.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1;

import com.alvebex.device.protobuf.cashchanger.v1.common.Common;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.in.grpc.ScopedValueHelper;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.TenantId;
import com.cashguard.integration.services.cashchanger.ICGCashChangerService;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.Callable;

/** What the CashGuard tests share: the peer's source, a request's scope and an SDK double. */
public final class TestDoubles {
  /**
   * The peer identity that every scoped call in the tests carries, so mapped responses can echo it
   * back.
   */
  public static final Common.Source SOURCE =
      Common.Source.newBuilder()
          .setCountryCode("SE")
          .setBusinessUnitId("bu1")
          .setWorkstationId("ws1")
          .setDeviceType("CashGuard")
          .build();

  private TestDoubles() {}

  /** Runs the call in the scope a request from tenant t1 and the given session has. */
  public static <T> T inScope(String correlationId, String session, Callable<T> call)
      throws Exception {
    // Binds correlation id, tenant, session and source for the length of the call, then runs it
    // and returns its result; nothing stays bound afterwards.
    return ScopedValueHelper.setScopeFromSource(
            CorrelationId.of(correlationId), TenantId.of("t1"), SessionId.of(session), SOURCE)
        .call(call::call);
  }

  /** An SDK whose named calls run the given code; every other call does nothing. */
  public static ICGCashChangerService sdk(Map<String, Callable<Object>> calls) {
    return (ICGCashChangerService)
        Proxy.newProxyInstance(
            TestDoubles.class.getClassLoader(),
            new Class<?>[] {ICGCashChangerService.class},
            (proxy, method, args) -> {
              // Calls are matched by method name alone, so every overload of a name runs the same
              // code.
              var call = calls.get(method.getName());
              if (call != null) {
                return call.call();
              }
              // Methods returning int get 0, because a proxy that returns null for a primitive
              // result fails on unboxing; every other unscripted method gets null.
              return method.getReturnType() == int.class ? 0 : null;
            });
  }
}

package com.alvebex.peripheral.cashchanger.cashguard.v1;

import com.cashguard.integration.services.cashchanger.ICGCashChangerService;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.Callable;

/** An SDK whose named calls run the given code; every other call does nothing. */
public final class SdkDouble {
  private SdkDouble() {}

  public static ICGCashChangerService sdk(Map<String, Callable<Object>> calls) {
    return (ICGCashChangerService)
        Proxy.newProxyInstance(
            SdkDouble.class.getClassLoader(),
            new Class<?>[] {ICGCashChangerService.class},
            (proxy, method, args) -> {
              var call = calls.get(method.getName());
              if (call != null) {
                return call.call();
              }
              return method.getReturnType() == int.class ? 0 : null;
            });
  }
}

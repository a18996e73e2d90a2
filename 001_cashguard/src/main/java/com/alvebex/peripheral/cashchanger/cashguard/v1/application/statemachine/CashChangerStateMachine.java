package com.alvebex.peripheral.cashchanger.cashguard.v1.application.statemachine;

import com.cashguard.integration.services.cashchanger.ICGCashChangerService;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State machine for managing cash changer operations. Calls to the wrapped service go through a
 * dynamic proxy that rejects methods not allowed in the current state and updates the state after
 * a successful call.
 */
public class CashChangerStateMachine {

  private static final Logger LOG =
      LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  // Action constants
  public static final String INIT = "init";
  public static final String LOGIN = "login";
  public static final String LOGOUT = "logout";
  public static final String EXIT = "exit";
  public static final String ENABLE_PAYIN = "enablePayin";
  public static final String DISABLE_PAYIN = "disablePayin";
  public static final String CHANGE = "change";
  public static final String REGRET = "regret";
  public static final String DEPOSIT = "deposit";
  public static final String DISPENSE = "dispense";

  // State tracking
  private MainState currentMainState;
  private OpenSubState currentSubState;

  // Service and mapping
  private final ICGCashChangerService proxiedSdk;

  /**
   * Keys are service method names and values are action names used in the transition tables. Only
   * methods listed here are checked by the proxy.
   */
  private final Map<String, String> methodToActionMap = new HashMap<>();

  // State transition maps
  private final EnumMap<MainState, Map<String, StateTransition>> mainStateTransitions =
      new EnumMap<>(MainState.class);

  private final EnumMap<OpenSubState, Map<String, SubStateTransition>> subStateTransitions =
      new EnumMap<>(OpenSubState.class);

  /**
   * Starts in CLOSED with no sub-state. The sub-state is first set by login.
   */
  public CashChangerStateMachine(ICGCashChangerService sdk) {
    currentMainState = MainState.CLOSED;

    // Both maps must be filled before the proxy is created, because the interceptor reads them on
    // every call.
    initializeTransitions();
    initializeMethodMapping();

    proxiedSdk = createProxy(sdk);
  }

  /**
   * Creates the map that associates service method names with action names in the state machine.
   */
  private void initializeMethodMapping() {
    // Only these six methods are gated. Any other method name is forwarded without a state check,
    // so the remaining sub-state entries are reached only through executeTransition.
    methodToActionMap.put("init", INIT);
    methodToActionMap.put("login", LOGIN);
    methodToActionMap.put("logout", LOGOUT);
    methodToActionMap.put("exit", EXIT);
    methodToActionMap.put("enablePayin", ENABLE_PAYIN);
    methodToActionMap.put("disablePayin", DISABLE_PAYIN);
  }

  /** Creates a dynamic proxy for the real cash changer service. */
  private ICGCashChangerService createProxy(ICGCashChangerService target) {
    return (ICGCashChangerService)
        Proxy.newProxyInstance(
            ICGCashChangerService.class.getClassLoader(),
            new Class<?>[] {ICGCashChangerService.class},
            new CashChangerServiceInterceptor(target));
  }

  /** Initializes all possible state transitions for the main states and sub-states. */
  private void initializeTransitions() {

    // Main state transitions
    addMainTransition(MainState.CLOSED, INIT, MainState.INITIALIZED);

    // Repeated init is a self-loop, so calling it again does not throw.
    addMainTransition(MainState.INITIALIZED, INIT, MainState.INITIALIZED);

    addMainTransition(MainState.INITIALIZED, LOGIN, MainState.OPEN, OpenSubState.OPEN_TO_RECEIVED_MONEY);

    addMainTransition(MainState.OPEN, LOGOUT, MainState.INITIALIZED);
    // init while OPEN returns to INITIALIZED without clearing the sub-state.
    addMainTransition(MainState.OPEN, INIT, MainState.INITIALIZED);
    // exit is allowed only from INITIALIZED, so an OPEN session must log out or re-init first.
    addMainTransition(MainState.INITIALIZED, EXIT, MainState.CLOSED);

    // Open sub-state transitions
    addSubTransition(OpenSubState.OPEN_TO_RECEIVED_MONEY, DISABLE_PAYIN, OpenSubState.CLOSED_TO_RECEIVED_MONEY);
    addSubTransition(
        OpenSubState.CLOSED_TO_RECEIVED_MONEY, ENABLE_PAYIN, OpenSubState.OPEN_TO_RECEIVED_MONEY);

    addSubTransition(
        OpenSubState.OPEN_TO_RECEIVED_MONEY, ENABLE_PAYIN, OpenSubState.OPEN_TO_RECEIVED_MONEY);

    addSubTransition(OpenSubState.OPEN_TO_RECEIVED_MONEY, CHANGE, OpenSubState.OPEN_TO_RECEIVED_MONEY);
    addSubTransition(OpenSubState.OPEN_TO_RECEIVED_MONEY, REGRET, OpenSubState.OPEN_TO_RECEIVED_MONEY);

    addSubTransition(
        OpenSubState.CLOSED_TO_RECEIVED_MONEY, DISABLE_PAYIN, OpenSubState.CLOSED_TO_RECEIVED_MONEY);

    addSubTransition(OpenSubState.CLOSED_TO_RECEIVED_MONEY, REGRET, OpenSubState.CLOSED_TO_RECEIVED_MONEY);

    addSubTransition(OpenSubState.CLOSED_TO_RECEIVED_MONEY, DEPOSIT, OpenSubState.CLOSED_TO_RECEIVED_MONEY);
    addSubTransition(OpenSubState.CLOSED_TO_RECEIVED_MONEY, DISPENSE, OpenSubState.CLOSED_TO_RECEIVED_MONEY);
  }

  private void addMainTransition(
      MainState fromState, String action, MainState toState) {
    // A null target sub-state means the current sub-state is kept.
    addMainTransition(fromState, action, toState, null);
  }

  private void addMainTransition(
      MainState fromState, String action, MainState toState, OpenSubState toSubState) {
    mainStateTransitions
        .computeIfAbsent(fromState, k -> new HashMap<>())
        .put(action, new StateTransition(toState, toSubState));
  }

  private void addSubTransition(
      OpenSubState fromState, String action, OpenSubState toState) {
    subStateTransitions
        .computeIfAbsent(fromState, k -> new HashMap<>())
        .put(action, new SubStateTransition(toState));
  }

  /**
   * While OPEN, sub-state transitions are tried before main ones. Returns false and changes
   * nothing when the action has no entry for the current state.
   */
  protected boolean executeTransition(String action) {
    // First try substate transition if in OPEN state
    if (currentMainState == MainState.OPEN) {
      // currentSubState may be null after overrideStateMachine. EnumMap.get then returns null and
      // the lookup falls through to the main table.
      Map<String, SubStateTransition> transitions = subStateTransitions.get(currentSubState);
      if (transitions != null && transitions.containsKey(action)) {
        SubStateTransition transition = transitions.get(action);
        currentSubState = transition.toState;
        return true;
      }
    }

    // Then try main state transition
    Map<String, StateTransition> transitions = mainStateTransitions.get(currentMainState);
    if (transitions != null && transitions.containsKey(action)) {
      StateTransition transition = transitions.get(action);
      currentMainState = transition.toState;
      if (transition.toSubState != null) {
        // Otherwise the previous sub-state stays, even when leaving OPEN, so readers must check
        // the main state first.
        currentSubState = transition.toSubState;
      }
      return true;
    }

    return false;
  }

  /**
   * Invocation handler that checks mapped service calls against the allowed transitions and
   * updates the state after a successful call.
   */
  private class CashChangerServiceInterceptor implements InvocationHandler {
    private final ICGCashChangerService target;

    public CashChangerServiceInterceptor(ICGCashChangerService target) {
      if (target == null) {
        throw new IllegalArgumentException("Target service cannot be null");
      }
      this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      String methodName = method.getName();
      String action = methodToActionMap.get(methodName);
      // log current state before invocation
      logCurrentState("before invoke");

      if (action != null) {
        // ERROR has no transitions, so every mapped call is rejected there until
        // overrideStateMachine changes the state.
        if (!isTransitionAllowed(action)) {
          String errorMessage =
              String.format(
                  "Method %s is not allowed in current state: %s %s",
                  methodName,
                  currentMainState,
                  currentMainState == MainState.OPEN ? currentSubState : "");
          throw new IllegalStateException(errorMessage);
        }

        try {
          // Execute the method and update state
          Object result = method.invoke(target, args);
          // State changes only after the target call returns normally. The result is ignored
          // because isTransitionAllowed already used the same maps.
          executeTransition(action);

          // log current state after invocation
          logCurrentState("after invoke");
          return result;
        } catch (Exception e) {
          logCurrentState("after invoke with error");
          // method.invoke wraps the service's exception in InvocationTargetException. Rethrowing
          // the cause hands callers the original exception, and the state stays as it was.
          throw e.getCause();
        }
      }

      // Unmapped methods go straight to the target. This includes equals, hashCode and toString,
      // which the proxy also routes here. As above, the service's own exception is rethrown.
      try {
        return method.invoke(target, args);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    }

    /**
     * Must mirror the lookup order in executeTransition so that an allowed action always produces
     * a transition.
     */
    private boolean isTransitionAllowed(String action) {
      if (currentMainState == MainState.OPEN) {
        Map<String, SubStateTransition> transitions = subStateTransitions.get(currentSubState);
        if (transitions != null && transitions.containsKey(action)) {
          return true;
        }
      }

      Map<String, StateTransition> transitions = mainStateTransitions.get(currentMainState);
      return transitions != null && transitions.containsKey(action);
    }

    private void logCurrentState(String phase) {
      String subStateInfo =
          (currentMainState == MainState.OPEN && currentSubState != null)
              ? ", " + currentSubState
              : "";
      LOG.debug("Current state {}: {}{}", phase, currentMainState, subStateInfo);
    }
  }

  /** @return The proxied cash changer service interface. */
  public ICGCashChangerService getService() {
    return proxiedSdk;
  }

  /** @return The current main state. */
  public MainState getCurrentMainState() {
    return currentMainState;
  }

  /** @return The current sub-state. */
  public OpenSubState getCurrentSubState() {
    return currentSubState;
  }

  /** @return true if pay-in is currently enabled, false otherwise. */
  public boolean isPayInEnabled() {
    // Checks the main state too, since the sub-state is not cleared on leaving OPEN.
    return currentMainState == MainState.OPEN
        && currentSubState == OpenSubState.OPEN_TO_RECEIVED_MONEY;
  }

  /** @return true if pay-in is currently disabled, false otherwise. */
  public boolean isPayInDisabled() {
    return currentMainState == MainState.OPEN
        && currentSubState == OpenSubState.CLOSED_TO_RECEIVED_MONEY;
  }

  /**
   * Sets both states directly, skipping the transition maps and any check. This is the only way
   * into or out of ERROR.
   */
  public void overrideStateMachine(MainState mainState, OpenSubState subState) {
    currentMainState = mainState;
    currentSubState = subState;

    LOG.info("Current state: {}-{}", currentMainState, subState);
  }
}

/*
 * Saves the cash changer session to a JSON file on each state change and replays it at start-up.
 * As a CashGuardSessionListener, it snapshots the registry and state machine on onStateChanged and
 * deletes the file on onSessionEnded. recover reads the file, re-initializes the listener and API,
 * logs the saved cashier back in, and restores the registry and state machine. initialize must be
 * called first, and a lock plus an in-progress flag keep snapshots from being written during a
 * replay.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.application.service.recovery;

import com.cashguard.integration.services.cashchanger.exceptions.CashChangerBusyException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerClosedException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerErrorException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerFailedToComplyException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerInputParamErrorException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerSendFailedException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerTimeoutException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerWarningException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.client.InitializeService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.client.ListenerService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.DomainRequest;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.DomainResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.state.CashGuardSessionListener;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.state.CashGuardState;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.state.CashGuardStateRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.exceptions.CashChangerNoConfigurationException;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.statemachine.CashChangerStateMachine;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.statemachine.MainState;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.statemachine.OpenSubState;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RecoveryService implements CashGuardSessionListener {

  private static final Logger LOG =
      LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  /**
   * Set by initialize rather than the constructor; it is null until then, so recover or a callback
   * would throw a NullPointerException.
   */
  private CashChangerStateMachine stateMachine;
  private CashGuardStateRegistry stateRegistry;
  /**
   * True only inside recover; persistState reads it without taking the lock and returns at once
   * when it is set.
   */
  private final AtomicBoolean isRecoveryInProgress = new AtomicBoolean(false);
  /**
   * Shared by recover and persistState, so a snapshot write and a recovery read of the file never
   * interleave.
   */
  private final ReentrantLock lock = new ReentrantLock();
  private final ObjectMapper objectMapper;
  private final String recoveryFile;

  public RecoveryService(String recoveryFile) {
    this.recoveryFile = recoveryFile;
    objectMapper = new ObjectMapper();
    // Without this, serializing a nested object that exposes no properties would throw; with it,
    // such objects are written as {}.
    objectMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    // The mix-ins add the "type" discriminator to DomainRequest and DomainResponse values so they
    // read back as their concrete subtypes.
    objectMapper.addMixIn(DomainRequest.class, DomainRequestJsonMapper.class);
    objectMapper.addMixIn(DomainResponse.class, DomainResponseJsonMapper.class);
  }

  public RecoveryService initialize(
      CashChangerStateMachine stateMachine, CashGuardStateRegistry stateRegistry) {
    this.stateMachine = stateMachine;
    this.stateRegistry = stateRegistry;
    return this;
  }

  public void recover(InitializeService initializeService, ListenerService listenerService) {
    File file = new File(this.recoveryFile);

    // No file remains after onSessionEnded deletes it, nor before the first persist; in that case
    // nothing is locked or changed.
    if (!file.exists()) {
      LOG.debug("[CC_RECOVERY] Recovery file does not exist. Nothing to recover.");
      return;
    }

    lock.lock();
    // From here until the finally block, onStateChanged writes nothing, so the file being replayed
    // is not overwritten by states produced during the replay.
    isRecoveryInProgress.set(true);

    LOG.debug("[CC_RECOVERY] Starting recovery from file: {}", recoveryFile);

    try {
      RecoveredState recoveredState = objectMapper.readValue(file, RecoveredState.class);

      // Listener and API initialization come before login, which uses the workstation and cashier
      // ids saved in the CashGuardState.
      listenerService.initializeListener();
      initializeService.initialize();
      CashGuardState cashGuardState = recoveredState.getCashGuardState();
      stateMachine
          .getService()
          .login(cashGuardState.getWorkstationId().value(), cashGuardState.getCashierId());
      var sessionId = SessionId.of(recoveredState.getSessionId());
      // Registry state and totals are restored only after login succeeds; if login throws, the
      // registry and state machine keep their current values.
      stateRegistry.setState(sessionId, cashGuardState);
      stateRegistry.incrementAmounts(
          recoveredState.getAmountDeposited(), recoveredState.getAmountDispensed());

      // The saved main and open sub states are set directly, last, once the registry already holds
      // the recovered session.
      stateMachine.overrideStateMachine(
          recoveredState.getMainState(), recoveredState.getOpenSubState());

      LOG.debug("[CC_RECOVERY] State recovered successfully with sessionId: {}", sessionId);
    } catch (IOException e) {
      // On any caught failure the file is left in place, because recover never deletes it.
      LOG.error("[CC_RECOVERY] Failed to recover state from file: {}", e.getMessage());
    } catch (CashChangerErrorException
        | CashChangerWarningException
        | CashChangerInputParamErrorException
        | CashChangerNoConfigurationException e) {
      LOG.error("[CC_RECOVERY] Failed to initialize API {}", e.getMessage());
    } catch (CashChangerClosedException
        | CashChangerFailedToComplyException
        | CashChangerBusyException
        | CashChangerSendFailedException
        | CashChangerTimeoutException e) {
      LOG.error("[CC_RECOVERY] CashChanger login failed {}", e.getMessage());
    } finally {
      lock.unlock();
      isRecoveryInProgress.set(false);
    }
  }

  private void persistState() {
    // Checked before taking the lock: the lock is reentrant, so only this flag stops the
    // recovering thread itself from writing a snapshot.
    if (isRecoveryInProgress.get()) {
      LOG.warn("[CC_RECOVERY] Recovery is in progress. Skipping state persistence.");
      return;
    }

    lock.lock();

    // The snapshot is read under the lock: the CashGuardState, current main and sub state, session
    // id and both running totals.
    CashGuardState currentState = stateRegistry.getState().getDelegate();
    MainState mainState = stateMachine.getCurrentMainState();
    OpenSubState openSubState = stateMachine.getCurrentSubState();
    RecoveredState recoveredState = new RecoveredState();
    recoveredState.setMainState(mainState);
    recoveredState.setOpenSubState(openSubState);
    recoveredState.setCashGuardState(currentState);
    recoveredState.setSessionId(stateRegistry.getSessionId().value());
    recoveredState.setAmountDispensed(stateRegistry.getAmountDispensed().get());
    recoveredState.setAmountDeposited(stateRegistry.getAmountDeposited().get());

    try {
      // Overwrites the whole file, so it holds only the latest snapshot.
      objectMapper.writeValue(new File(this.recoveryFile), recoveredState);
      LOG.debug("[CC_RECOVERY] Current state has been persisted.");
    } catch (IOException e) {
      LOG.error("[CC_RECOVERY] Failed to persist state: {}", e.getMessage());
    } finally {
      lock.unlock();
    }
  }

  private void delete() {
    Path path = Paths.get(this.recoveryFile);
    try {
      // Files.delete throws NoSuchFileException, an IOException, when the file is absent, and that
      // case is logged as an error.
      Files.delete(path);
    } catch (IOException e) {
      LOG.error("[CC_RECOVERY] Failed to delete recovery file: {}", e.getMessage());
    }
  }

  @Override
  public void onSessionEnded() {
    // Removing the file at session end makes the next recover return at once.
    delete();
  }

  @Override
  public void onStateChanged() {
    persistState();
  }
}

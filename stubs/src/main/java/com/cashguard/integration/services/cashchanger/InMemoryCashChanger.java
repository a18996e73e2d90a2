/*
 * Stand-in for the CashGuard SDK and its device (not available here): an in-memory cash changer.
 * It holds a float of cash (FLOAT_CENTS, 500.00 to start), takes cash while pay-in is enabled,
 * keeps it in the float on deposit and pays change and pay-outs from the float. What a customer or
 * the machine does is typed on standard input, one action a line:
 *   insert <cents>                    cash put in (only while pay-in is enabled)
 *   warning <denomination> <type 1-4> [count]   a fill level reached (1 empty .. 4 full)
 *   error <code>                      the machine reports an error
 * Events reach the listeners on a thread of their own.
 */
package com.cashguard.integration.services.cashchanger;

import com.cashguard.integration.services.cashchanger.events.CGCashSessionEvent;
import com.cashguard.integration.services.cashchanger.events.CGErrorEvent;
import com.cashguard.integration.services.cashchanger.events.CGLevelWarningEvent;
import com.cashguard.integration.services.cashchanger.events.CGStatusEvent;
import com.cashguard.integration.services.cashchanger.events.ICGCashSessionListener;
import com.cashguard.integration.services.cashchanger.events.ICGErrorListener;
import com.cashguard.integration.services.cashchanger.events.ICGInformationListener;
import com.cashguard.integration.services.cashchanger.events.ICGLevelWarningListener;
import com.cashguard.integration.services.cashchanger.events.ICGStatusListener;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerClosedException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerErrorException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerInputParamErrorException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class InMemoryCashChanger implements ICGCashChangerService {
  static final int FLOAT_CENTS = 50_000;

  private final List<ICGStatusListener> statusListeners = new CopyOnWriteArrayList<>();
  private final List<ICGErrorListener> errorListeners = new CopyOnWriteArrayList<>();
  private final List<ICGLevelWarningListener> levelWarningListeners = new CopyOnWriteArrayList<>();
  private final List<ICGCashSessionListener> cashSessionListeners = new CopyOnWriteArrayList<>();
  private final List<ICGInformationListener> informationListeners = new CopyOnWriteArrayList<>();
  private final ExecutorService events =
      Executors.newSingleThreadExecutor(Thread.ofPlatform().name("cashguard-events").daemon().factory());

  private boolean initialized;
  private boolean loggedIn;
  private boolean payInEnabled;
  private int floatCents = FLOAT_CENTS;
  /** Cash put in since the last deposit, change or regret. */
  private int inserted;

  /** Reads the customer's actions from the stream on a daemon thread. */
  void readCustomerActions(InputStream in) {
    Thread.ofPlatform()
        .name("cashguard-customer")
        .daemon()
        .start(
            () -> {
              try (var reader =
                  new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                  System.err.println(customerAction(line));
                }
              } catch (IOException e) {
                System.err.println("cash changer input closed: " + e.getMessage());
              }
            });
  }

  /** Carries out one typed action and says what came of it. */
  synchronized String customerAction(String line) {
    String[] words = line.trim().split("\\s+");
    try {
      switch (words[0]) {
        case "insert" -> {
          if (!payInEnabled) {
            return "refused: pay-in is not enabled";
          }
          inserted += Integer.parseInt(words[1]);
          int amount = inserted;
          fire(statusListeners, l -> l.statusOccurred(new CGStatusEvent(this, amount)));
          return "inserted, " + amount + " in this payment";
        }
        case "warning" -> {
          long denomination = Long.parseLong(words[1]);
          int type = Integer.parseInt(words[2]);
          int count = words.length > 3 ? Integer.parseInt(words[3]) : 0;
          fire(
              levelWarningListeners,
              l -> l.levelWarningOccurred(new CGLevelWarningEvent(this, denomination, type, count)));
          return "level warning sent";
        }
        case "error" -> {
          int code = Integer.parseInt(words[1]);
          fire(errorListeners, l -> l.errorOccurred(new CGErrorEvent(this, code)));
          return "error sent";
        }
        default -> {
          return "unknown action; use insert <cents>, warning <denomination> <type>, error <code>";
        }
      }
    } catch (RuntimeException e) {
      return "bad action: " + e.getMessage();
    }
  }

  private <L> void fire(List<L> listeners, Consumer<L> event) {
    events.execute(() -> listeners.forEach(event));
  }

  private void requireLoggedIn() throws CashChangerClosedException {
    if (!loggedIn) {
      throw new CashChangerClosedException("Cash changer is not logged in", 2);
    }
  }

  @Override
  public synchronized void init(String configuration, String settings)
      throws CashChangerInputParamErrorException {
    if (configuration == null || configuration.isBlank()) {
      throw new CashChangerInputParamErrorException("No configuration given", 5);
    }
    initialized = true;
  }

  @Override
  public synchronized void login(String workstationId, String cashierId)
      throws CashChangerClosedException {
    if (!initialized) {
      throw new CashChangerClosedException("Cash changer is not initialized", 2);
    }
    loggedIn = true;
    fire(cashSessionListeners, l -> l.cashSessionOccurred(new CGCashSessionEvent(this)));
  }

  @Override
  public synchronized void logout() {
    loggedIn = false;
    payInEnabled = false;
  }

  @Override
  public synchronized void exit() {
    logout();
    initialized = false;
  }

  @Override
  public synchronized void enablePayin() throws CashChangerClosedException {
    requireLoggedIn();
    payInEnabled = true;
  }

  @Override
  public synchronized void disablePayin() throws CashChangerClosedException {
    requireLoggedIn();
    payInEnabled = false;
  }

  /** Gives the inserted cash back in other coins and notes: the float is unchanged. */
  @Override
  public synchronized void change() throws CashChangerClosedException {
    requireLoggedIn();
    returnInserted();
  }

  /** Gives the inserted cash back as it came. */
  @Override
  public synchronized void regret(int mode) throws CashChangerClosedException {
    requireLoggedIn();
    returnInserted();
  }

  private void returnInserted() {
    if (inserted > 0) {
      inserted = 0;
      fire(statusListeners, l -> l.statusOccurred(new CGStatusEvent(this, 0)));
    }
  }

  /** Keeps the inserted cash in the float. */
  @Override
  public synchronized void deposit(String transactionId) throws CashChangerClosedException {
    requireLoggedIn();
    floatCents += inserted;
    inserted = 0;
  }

  /**
   * Pays the amount from the float, as far as it goes.
   *
   * @return the part of the amount that could not be paid
   */
  @Override
  public synchronized int dispense(int amount, String transactionId)
      throws CashChangerClosedException, CashChangerErrorException {
    requireLoggedIn();
    if (amount < 0) {
      throw new CashChangerErrorException("Negative amount " + amount, 5);
    }
    int paid = Math.min(amount, floatCents);
    floatCents -= paid;
    return amount - paid;
  }

  @Override
  public void addStatusListener(ICGStatusListener listener) {
    statusListeners.add(listener);
  }

  @Override
  public void removeStatusListener(ICGStatusListener listener) {
    statusListeners.remove(listener);
  }

  @Override
  public void addErrorListener(ICGErrorListener listener) {
    errorListeners.add(listener);
  }

  @Override
  public void removeErrorListener(ICGErrorListener listener) {
    errorListeners.remove(listener);
  }

  @Override
  public void addLevelWarningListener(ICGLevelWarningListener listener) {
    levelWarningListeners.add(listener);
  }

  @Override
  public void removeLevelWarningListener(ICGLevelWarningListener listener) {
    levelWarningListeners.remove(listener);
  }

  @Override
  public void addCashSessionListener(ICGCashSessionListener listener) {
    cashSessionListeners.add(listener);
  }

  @Override
  public void removeCashSessionListener(ICGCashSessionListener listener) {
    cashSessionListeners.remove(listener);
  }

  @Override
  public void addInformationListener(ICGInformationListener listener) {
    informationListeners.add(listener);
  }

  @Override
  public void removeInformationListener(ICGInformationListener listener) {
    informationListeners.remove(listener);
  }
}

/*
 * Stand-in for the CashGuard SDK (not available here): the cash changer's operations as the
 * connector calls them. Amounts are in cents.
 */
package com.cashguard.integration.services.cashchanger;

import com.cashguard.integration.services.cashchanger.events.ICGCashSessionListener;
import com.cashguard.integration.services.cashchanger.events.ICGErrorListener;
import com.cashguard.integration.services.cashchanger.events.ICGInformationListener;
import com.cashguard.integration.services.cashchanger.events.ICGLevelWarningListener;
import com.cashguard.integration.services.cashchanger.events.ICGStatusListener;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerBusyException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerClosedException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerErrorException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerFailedToComplyException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerInputParamErrorException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerNotSupportedException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerPayoutLimitException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerSendFailedException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerTimeoutException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerWarningException;

public interface ICGCashChangerService {

  void init(String configuration, String settings)
      throws CashChangerErrorException, CashChangerWarningException,
          CashChangerInputParamErrorException;

  void login(String workstationId, String cashierId)
      throws CashChangerBusyException, CashChangerErrorException, CashChangerClosedException,
          CashChangerTimeoutException, CashChangerSendFailedException,
          CashChangerFailedToComplyException, CashChangerInputParamErrorException;

  void logout()
      throws CashChangerBusyException, CashChangerErrorException, CashChangerClosedException,
          CashChangerTimeoutException, CashChangerSendFailedException;

  void exit() throws CashChangerErrorException;

  void enablePayin()
      throws CashChangerClosedException, CashChangerErrorException, CashChangerBusyException,
          CashChangerSendFailedException, CashChangerNotSupportedException;

  void disablePayin()
      throws CashChangerClosedException, CashChangerErrorException, CashChangerBusyException,
          CashChangerSendFailedException, CashChangerNotSupportedException;

  void change()
      throws CashChangerClosedException, CashChangerErrorException, CashChangerBusyException,
          CashChangerSendFailedException, CashChangerTimeoutException,
          CashChangerNotSupportedException, CashChangerInputParamErrorException;

  void regret(int mode)
      throws CashChangerClosedException, CashChangerErrorException, CashChangerBusyException,
          CashChangerSendFailedException, CashChangerTimeoutException,
          CashChangerNotSupportedException, CashChangerInputParamErrorException;

  void deposit(String transactionId)
      throws CashChangerClosedException, CashChangerErrorException, CashChangerBusyException,
          CashChangerSendFailedException, CashChangerTimeoutException,
          CashChangerNotSupportedException, CashChangerInputParamErrorException;

  int dispense(int amount, String transactionId)
      throws CashChangerClosedException, CashChangerErrorException, CashChangerBusyException,
          CashChangerSendFailedException, CashChangerTimeoutException,
          CashChangerNotSupportedException, CashChangerInputParamErrorException,
          CashChangerPayoutLimitException;

  void addStatusListener(ICGStatusListener listener);

  void removeStatusListener(ICGStatusListener listener);

  void addErrorListener(ICGErrorListener listener);

  void removeErrorListener(ICGErrorListener listener);

  void addLevelWarningListener(ICGLevelWarningListener listener);

  void removeLevelWarningListener(ICGLevelWarningListener listener);

  void addCashSessionListener(ICGCashSessionListener listener);

  void removeCashSessionListener(ICGCashSessionListener listener);

  void addInformationListener(ICGInformationListener listener);

  void removeInformationListener(ICGInformationListener listener);
}

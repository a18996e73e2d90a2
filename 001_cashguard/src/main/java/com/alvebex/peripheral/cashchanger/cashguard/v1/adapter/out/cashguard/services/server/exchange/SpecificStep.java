package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.server.exchange;

import com.cashguard.integration.services.cashchanger.exceptions.CashChangerBusyException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerClosedException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerErrorException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerInputParamErrorException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerNotSupportedException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerSendFailedException;
import com.cashguard.integration.services.cashchanger.exceptions.CashChangerTimeoutException;

/**
 * One device operation run by ExchangeService.performOperation, which waits, calls execute, builds
 * an OK or ERROR response and logs it with debugMessage.
 */
public interface SpecificStep {

  /**
   * Executes the operation for the step.
   *
   * @throws CashChangerClosedException if the device is closed
   * @throws CashChangerErrorException if the device is in an error state
   * @throws CashChangerBusyException if the device is busy
   * @throws CashChangerSendFailedException if the instruction failed to be sent to the device
   * @throws CashChangerTimeoutException if communication with the device has timed-out
   * @throws CashChangerNotSupportedException if the device doesn't support this operation
   * @throws CashChangerInputParamErrorException if the input for the device operation fails
   */
  void execute()
      throws CashChangerClosedException,
          CashChangerErrorException,
          CashChangerBusyException,
          CashChangerSendFailedException,
          CashChangerTimeoutException,
          CashChangerNotSupportedException,
          CashChangerInputParamErrorException;

  /**
   * Returns the debug message format for the step for logging purposes.
   *
   * @return the format string
   */
  String debugMessage();

  /**
   * Called only after execute throws, before the ERROR response is returned. Implementations undo
   * state set for the failed operation, or do nothing.
   */
  void resetOperation();
}

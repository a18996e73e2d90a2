package com.alvebex.peripheral.javapos.cashdrawer.grpc.handlers;

import com.alvebex.peripheral.javapos.cashdrawer.CashDrawerService;

import java.util.Objects;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import peripheral.grpc.proto.cashdrawer.v1.CashDrawerInput;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerOutput;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerStatus;
import peripheral.grpc.proto.cashdrawer.v1.Header;

/**
 * Handles cash drawer input operations by using a {@link CashDrawerService} to convert a
 * {@link CashDrawerInput} into a {@link CashDrawerOutput}.
 *
 */
public abstract class CashDrawerInputHandler {
  /**
   * Reads the Header from the message variant this handler serves. Each subclass supplies it.
   */
  private final Function<CashDrawerInput, Header> headerGetter;
  private final Logger log = LoggerFactory.getLogger(getClass());

  protected CashDrawerInputHandler(Function<CashDrawerInput, Header> headerGetter) {
    this.headerGetter = headerGetter;
  }

  public Header getHeader(CashDrawerInput input) {
    return headerGetter.apply(input);
  }

  public String getCorrelationId(CashDrawerInput input) {
    return headerGetter.apply(input).getCorrelationId();
  }

  /**
   * Final, so every subclass goes through the same logging and error conversion. A null input
   * throws before the try block and is not converted.
   */
  public final CashDrawerOutput handle(
      CashDrawerService cashDrawerService, CashDrawerInput input) {
    Objects.requireNonNull(input, "'input' can't be null");
    try {
      log.info("Handle [{}] with correlationId [{}]", input.getMessageCase(),
          getCorrelationId(input));
      // The full message is logged only at debug level.
      log.debug("Cash drawer input:\n{}", input);
      return execute(cashDrawerService, input);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return errorOutput(errorStatus(e), input);
    }
  }

  private CashDrawerStatus errorStatus(Exception e) {
    // protobuf rejects a null message, so fall back to the exception description
    return errorStatus(e.getMessage() != null ? e.getMessage() : e.toString());
  }

  /**
   * Every failure maps to UNKNOWN_ERROR, whatever the exception type. Only the message tells
   * failures apart.
   */
  private CashDrawerStatus errorStatus(String message) {
    return CashDrawerStatus.newBuilder()
        .setStatus(CashDrawerStatus.StatusCode.UNKNOWN_ERROR)
        .setError(CashDrawerStatus.Error.newBuilder().setMessage(message))
        .build();
  }

  protected final CashDrawerStatus okStatus() {
    return CashDrawerStatus.newBuilder().setStatus(CashDrawerStatus.StatusCode.OK).build();
  }

  /**
   * Returns an output indicating that an error occurred.
   *
   * @param status error status
   * @param input incoming input
   * @return output representing an error.
   */
  protected abstract CashDrawerOutput errorOutput(CashDrawerStatus status, CashDrawerInput input);

  /**
   * Execute logic for an incoming input to cash drawer.
   *
   * @param cashDrawerService the cash drawer service
   * @param input request input
   * @return response output
   */
  protected abstract CashDrawerOutput execute(
      CashDrawerService cashDrawerService, CashDrawerInput input);
}

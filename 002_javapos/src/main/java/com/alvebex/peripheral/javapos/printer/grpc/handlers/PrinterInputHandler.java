package com.alvebex.peripheral.javapos.printer.grpc.handlers;

import com.alvebex.peripheral.javapos.PeripheralException;
import com.alvebex.peripheral.javapos.printer.NotInCacheException;
import com.alvebex.peripheral.javapos.printer.PrinterService;

import java.util.Objects;
import java.util.function.Function;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import peripheral.grpc.proto.printer.v1.Header;
import peripheral.grpc.proto.printer.v1.PrinterInput;
import peripheral.grpc.proto.printer.v1.PrinterOutput;
import peripheral.grpc.proto.printer.v1.PrinterStatus;
import peripheral.grpc.proto.printer.v1.PrinterStatus.Error;
import peripheral.grpc.proto.printer.v1.PrinterStatus.StatusCode;

/**
 * Base class for all implementations that handle {@link PrinterInput} objects. This class contains
 * some methods for error handling.
 */
public abstract class PrinterInputHandler {

  /**
   * Picks the header out of the oneof case this handler serves. Every correlation id in logs and
   * responses comes from it.
   */
  private final Function<PrinterInput, Header> headerGetter;

  /**
   * The logger is named after the concrete subclass, not this base class.
   */
  private final Logger log = LoggerFactory.getLogger(getClass());

  protected PrinterInputHandler(Function<PrinterInput, Header> headerGetter) {
    this.headerGetter = headerGetter;
  }

  /**
   * Get the header for the input
   *
   * @param input the input to get the header from
   * @return the header
   */
  public Header getHeader(PrinterInput input) {
    return headerGetter.apply(input);
  }

  /**
   * Get the correlation id from the header.
   *
   * @param input the input to get the id from
   * @return the correlation id from the header.
   */
  public String getCorrelationId(PrinterInput input) {
    return headerGetter.apply(input).getCorrelationId();
  }

  /**
   * Handle the given input.
   *
   * @param printerService the printer service to use
   * @param input the input to handle
   * @return the printer output
   */
  public final PrinterOutput handle(PrinterService printerService, PrinterInput input) {
    // A null input is rejected before the try block, so it surfaces as NullPointerException
    // instead of an error response.
    Objects.requireNonNull(input, "'input' can't be null");

    // Each catch keeps its static exception type, so overload resolution picks the matching
    // errorStatus. Catching a wider type would send everything to the generic UNKNOWN_ERROR
    // overload.
    try {
      log.info("Handle [{}] with correlationId [{}]", input.getMessageCase(), getCorrelationId(input));
      log.debug("Printer input:\n{}", input);
      return execute(printerService, input);
    } catch (PeripheralException e) {
      log.error(e.getMessage(), e);
      return errorOutput(errorStatus(e), input);
    } catch (NotInCacheException e) {
      // A missing image is logged as a warning without a stack trace and returned as
      // IMAGE_NOT_IN_CACHE.
      log.warn(e.getMessage());
      return errorOutput(errorStatus(e), input);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return errorOutput(errorStatus(e), input);
    }
  }

  private PrinterStatus errorStatus(PeripheralException e) {
    // Only a JposException cause yields a specific status code. Its message then replaces the
    // wrapper's message.
    if (e.getCause() instanceof JposException jpe) {
      return errorStatus(getStatusCode(jpe), jpe.getMessage());
    }
    return errorStatus(StatusCode.UNKNOWN_ERROR, e.getMessage());
  }

  private PrinterStatus errorStatus(NotInCacheException e) {
    return PrinterStatus.newBuilder()
        .setStatus(StatusCode.IMAGE_NOT_IN_CACHE)
        .setError(Error.newBuilder().setMessage(e.getMessage()).setImageCrc32(e.getImageCrc32()))
        .build();
  }

  private PrinterStatus errorStatus(Exception e) {
    // protobuf rejects a null message, so fall back to the exception description
    return errorStatus(
        StatusCode.UNKNOWN_ERROR, e.getMessage() != null ? e.getMessage() : e.toString());
  }

  private PrinterStatus errorStatus(StatusCode statusCode, String message) {
    return PrinterStatus.newBuilder()
        .setStatus(statusCode)
        .setError(Error.newBuilder().setMessage(message))
        .build();
  }

  private StatusCode getStatusCode(JposException e) {
    // Only extended errors carry printer-specific codes. Other JavaPOS errors, and extended codes
    // not listed, map to UNKNOWN_ERROR.
    if (e.getErrorCode() == JposConst.JPOS_E_EXTENDED) {
      return switch ((int) e.getErrorCodeExtended()) {
        case POSPrinterConst.JPOS_EPTR_COVER_OPEN -> StatusCode.COVER_OPEN;
        case POSPrinterConst.JPOS_EPTR_REC_EMPTY -> StatusCode.OUT_OF_PAPER;
        case POSPrinterConst.JPOS_EPTR_BADFORMAT -> StatusCode.BAD_BITMAP_FORMAT;
        case POSPrinterConst.JPOS_EPTR_TOOBIG -> StatusCode.BITMAP_TOO_LARGE;
        default -> StatusCode.UNKNOWN_ERROR;
      };
    } else {
      return StatusCode.UNKNOWN_ERROR;
    }
  }

  /**
   * An OK status carries no error part.
   */
  protected final PrinterStatus okStatus() {
    return PrinterStatus.newBuilder().setStatus(StatusCode.OK).build();
  }

  /**
   * Must wrap the status in the response type of the handled case, with the input's correlation
   * id.
   */
  protected abstract PrinterOutput errorOutput(PrinterStatus status, PrinterInput input);

  /**
   * May throw. handle turns any exception into errorOutput, so implementations need not catch.
   */
  protected abstract PrinterOutput execute(PrinterService printerService, PrinterInput input);
}

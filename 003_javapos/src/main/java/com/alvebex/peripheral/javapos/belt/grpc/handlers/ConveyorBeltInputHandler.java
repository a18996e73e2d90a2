/*
 * Base for conveyor belt request handlers: handle logs the request, passes it to the subclass's
 * execute, and turns any exception on that path into a subclass-built error output with
 * UNKNOWN_ERROR status instead of letting it escape. Each subclass supplies a function that pulls
 * the Header out of its own message case. That function backs both getHeader and getCorrelationId,
 * so responses carry the correlation id from the request. Timeouts reported as
 * DeviceTimeoutException become a DEVICE_TIMEOUT status through the same subclass errorOutput.
 */
package com.alvebex.peripheral.javapos.belt.grpc.handlers;

import com.alvebex.device.protobuf.belt.v1.ConveyorBeltInput;
import com.alvebex.device.protobuf.belt.v1.ConveyorBeltOutput;
import com.alvebex.device.protobuf.belt.v1.ConveyorBeltStatus;
import com.alvebex.device.protobuf.belt.v1.Header;
import com.alvebex.peripheral.javapos.DeviceTimeoutException;
import com.alvebex.peripheral.javapos.InputHandler;
import com.alvebex.peripheral.javapos.belt.ConveyorBeltService;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConveyorBeltInputHandler
    extends InputHandler<ConveyorBeltInput, ConveyorBeltOutput, ConveyorBeltService> {

  /**
   * Static, so every handler subclass hands this same single-threaded executor to the superclass;
   * the factory numbers thread names from 1, e.g. conveyorbelt-thread-1.
   */
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(
      Thread.ofPlatform()
          .name("conveyorbelt-thread-", 1)
          .factory());

  private final Function<ConveyorBeltInput, Header> headerGetter;
  private final Logger log = LoggerFactory.getLogger(getClass());

  protected ConveyorBeltInputHandler(Function<ConveyorBeltInput, Header> headerGetter) {
    super(EXECUTOR);
    this.headerGetter = headerGetter;
  }

  public Header getHeader(ConveyorBeltInput input) {
    return headerGetter.apply(input);
  }

  public String getCorrelationId(ConveyorBeltInput input) {
    return headerGetter.apply(input).getCorrelationId();
  }

  @Override
  public final ConveyorBeltOutput handle(ConveyorBeltService conveyorBeltService,
      ConveyorBeltInput input) {

    // Checked before the try block, so a null input throws NullPointerException to the caller
    // rather than becoming an error output.
    Objects.requireNonNull(input, "'input' can't be null");
    try {
      String correlationId = getCorrelationId(input);

      log.info("Handle [{}] with correlationId [{}]", input.getMessageCase(), correlationId);
      log.debug("Conveyor belt input:\n{}",
          input);

      return execute(conveyorBeltService, input);

    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return errorOutput(errorStatus(e), input);
    }
  }

  private ConveyorBeltStatus errorStatus(Exception e) {
    // Protobuf setters reject null, so an exception without a message, e.g. a bare
    // NullPointerException, reports its simple class name instead.
    String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    return errorStatus(message);
  }

  private ConveyorBeltStatus errorStatus(String message) {
    return ConveyorBeltStatus.newBuilder().setStatus(ConveyorBeltStatus.StatusCode.UNKNOWN_ERROR)
        .setError(ConveyorBeltStatus.Error.newBuilder().setMessage(message))
        .build();
  }

  protected final ConveyorBeltStatus okStatus() {
    return ConveyorBeltStatus.newBuilder().setStatus(ConveyorBeltStatus.StatusCode.OK).build();
  }

  /**
   * Timeout hook from the superclass: logs the cause with its stack trace and wraps the cause's
   * message in a DEVICE_TIMEOUT status.
   */
  @Override
  protected ConveyorBeltOutput errorOutput(DeviceTimeoutException cause,
      ConveyorBeltInput input) {
    log.error("Handling of [{}] timed out.", input.getMessageCase(), cause);

    return errorOutput(
        ConveyorBeltStatus.newBuilder().setStatus(ConveyorBeltStatus.StatusCode.DEVICE_TIMEOUT)
            .setError(ConveyorBeltStatus.Error.newBuilder().setMessage(cause.getMessage()))
            .build(),
        input);
  }

  protected abstract ConveyorBeltOutput errorOutput(ConveyorBeltStatus status,
      ConveyorBeltInput input);

  protected abstract ConveyorBeltOutput execute(
      ConveyorBeltService conveyorBeltService, ConveyorBeltInput input);

}

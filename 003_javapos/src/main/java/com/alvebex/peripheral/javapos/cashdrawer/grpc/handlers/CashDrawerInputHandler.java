package com.alvebex.peripheral.javapos.cashdrawer.grpc.handlers;

import com.alvebex.peripheral.javapos.DeviceTimeoutException;
import com.alvebex.peripheral.javapos.InputHandler;
import com.alvebex.peripheral.javapos.cashdrawer.CashDrawerService;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import peripheral.grpc.proto.cashdrawer.v1.CashDrawerInput;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerOutput;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerStatus;
import peripheral.grpc.proto.cashdrawer.v1.Header;

/**
 * Incoming Cash drawer message handler. This implementation executes requests on a single dedicated
 * thread.
 *
 * <p>Each implementing subclass of this handler handles a single case from the {@link
 * CashDrawerInput}. Each subclass handler holds a {@link Function} which extracts the {@code
 * Header} from the {@code CashDrawerInput} case it handles.
 *
 * <p>The handler is implemented as a template where each handler is responsible for the extraction
 * of the underlying {@code CashDrawerInput} request.
 */
public abstract class CashDrawerInputHandler
        extends InputHandler<CashDrawerInput, CashDrawerOutput, CashDrawerService> {

    /**
     * This field is static, so every handler subclass passes the same single platform thread to
     * InputHandler. The thread is named cashdrawer-thread-1.
     */
    private static final ExecutorService EXECUTOR =
            Executors.newSingleThreadExecutor(
                    Thread.ofPlatform().name("cashdrawer-thread-", 1).factory());

    /**
     * Reads the header from the oneof case this subclass handles. If the input holds a different
     * case, protobuf returns that case's default instance, so the header is empty rather than
     * null.
     */
    private final Function<CashDrawerInput, Header> headerGetter;
    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Create CashDrawerInputHandler instance.
     *
     * @param headerGetter the function used to extract the context header from the incoming message
     */
    protected CashDrawerInputHandler(final Function<CashDrawerInput, Header> headerGetter) {
        super(EXECUTOR);
        this.headerGetter = headerGetter;
    }

    public Header getHeader(final CashDrawerInput input) {
        return headerGetter.apply(input);
    }

    /**
     * Extract the correlation id from the {@link CashDrawerInput} using the {@link Function} header
     * extractor.
     *
     * @param input the CashDrawer input
     * @return the correlation ID from the {@link Header#getCorrelationId()} in the {@link
     *     CashDrawerInput}
     */
    public String getCorrelationId(final CashDrawerInput input) {
        // Returns an empty string when the request carries no correlation id.
        return headerGetter.apply(input).getCorrelationId();
    }

    /**
     * Handles a cash drawer JPOS request, and constructs a correlating CashDrawerOutput response
     * based upon the outcome of the JPOS invoked request.
     *
     * @param cashDrawerService the JPOS CashDrawer service
     * @param input the incoming CashDrawer request
     * @return a CashDrawerOutput representing the response to the incoming CashDrawerInput request
     */
    @Override
    public final CashDrawerOutput handle(
            final CashDrawerService cashDrawerService, final CashDrawerInput input) {
        // A null input throws here, outside the try block, so it is not turned into an error
        // response.
        Objects.requireNonNull(input, "'input' can't be null");
        // Any exception from logging or execute becomes an UNKNOWN_ERROR response carrying the
        // request's correlation id. It is not rethrown to the caller. Errors that are not
        // Exceptions are not caught.
        try {
            var correlationId = getCorrelationId(input);
            log.info("Handle [{}] with correlationId [{}]", input.getMessageCase(), correlationId);
            log.debug("Cash drawer input:\n{}", input);

            return execute(cashDrawerService, input);
        } catch (final Exception e) {
            log.error(e.getMessage(), e);
            return errorOutput(errorStatus(e), input);
        }
    }

    /**
     * A NullPointerException with no message, for example, yields "java.lang.NullPointerException"
     * as the error text.
     */
    private CashDrawerStatus errorStatus(final Exception e) {
        // protobuf rejects a null message, so fall back to the exception description
        return errorStatus(e.getMessage() != null ? e.getMessage() : e.toString());
    }

    private CashDrawerStatus errorStatus(final String message) {
        return CashDrawerStatus.newBuilder()
                .setStatus(CashDrawerStatus.StatusCode.UNKNOWN_ERROR)
                .setError(CashDrawerStatus.Error.newBuilder().setMessage(message))
                .build();
    }

    /**
     * An OK status has no error set.
     */
    protected final CashDrawerStatus okStatus() {
        return CashDrawerStatus.newBuilder().setStatus(CashDrawerStatus.StatusCode.OK).build();
    }

    /**
     * Overrides the InputHandler timeout path so the response reports DEVICE_TIMEOUT instead of
     * UNKNOWN_ERROR. It is still shaped by the subclass's errorOutput.
     */
    @Override
    protected CashDrawerOutput errorOutput(
            final DeviceTimeoutException cause, final CashDrawerInput input) {
        log.error("Handling of [{}] timed out.", input.getMessageCase(), cause);
        return errorOutput(
                CashDrawerStatus.newBuilder()
                        .setStatus(CashDrawerStatus.StatusCode.DEVICE_TIMEOUT)
                        .setError(CashDrawerStatus.Error.newBuilder().setMessage(cause.getMessage()))
                        .build(),
                input);
    }

    /**
     * Error template method for implementing subclasses.
     *
     * <p>Each handler constructs an empty version of their underlying {@link CashDrawerOutput},
     * where the only fields set are the given {@link CashDrawerStatus} and the correlation id.
     *
     * @param errorStatus the error status
     * @param input the underlying CashDrawer request
     * @return the corresponding error output, i.e. the same as the input, except for filled failure
     *     status.
     */
    protected abstract CashDrawerOutput errorOutput(
            CashDrawerStatus errorStatus, CashDrawerInput input);

    /**
     * Execute template method for implementing subclasses. Each handler handles just a part of the
     * incoming {@link CashDrawerInput}s.
     *
     * @param cashDrawerService the JPOS CashDrawer service
     * @param input the incoming CashDrawerInput request
     * @return a response to the provided CashDrawerInput request
     */
    protected abstract CashDrawerOutput execute(
            CashDrawerService cashDrawerService, CashDrawerInput input);
}

package com.alvebex.peripheral.javapos.cashdrawer.grpc.handlers;

import com.google.protobuf.Timestamp;
import com.alvebex.peripheral.javapos.cashdrawer.CashDrawerService;

import java.time.Instant;

import peripheral.grpc.proto.cashdrawer.v1.CashDrawerInput;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerOutput;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerStatus;
import peripheral.grpc.proto.cashdrawer.v1.GetLastDrawerCloseTimeResponse;

/**
 * Concrete handler responsible for getting last known close time of a JPOS CashDrawer.
 *
 * <p>This handler handles the case of {@code CashDrawerInput.hasLastDrawerCloseTime} of an incoming
 * {@link CashDrawerInput}, and lets the {@code lastDrawerCloseTime} of the {@link CashDrawerService
 * CashDrawerService} determine the last point in time the {@code CashDrawer} was closed by applying
 * the {@link CashDrawerService#getLastDrawerCloseTime()}.
 */
public class GetLastDrawerCloseTimeHandler extends CashDrawerInputHandler {

    /**
     * Create GetLastDrawerCloseTimeHandler.
     *
     * <p>Extracts the non-null header from {@code CashDrawerInput.LastDrawerCloseTime.header} based
     * upon a {@code Function} of {@code CashDrawerInput::getLastDrawerCloseTime
     * CashDrawerInput::getLastDrawerCloseTime} as it returns a non-null value for the {@code
     * CashDrawerInput.LastDrawerCloseTime.header}.
     */
    public GetLastDrawerCloseTimeHandler() {
        // The registry routes only LAST_DRAWER_CLOSE_TIME inputs here. For any other case this
        // reads an empty default header.
        super(input -> input.getLastDrawerCloseTime().getHeader());
    }

    /**
     * No timestamp is set, so lastDrawerCloseTime reads as unset. A receiver must check status
     * first.
     */
    @Override
    protected CashDrawerOutput errorOutput(
            final CashDrawerStatus status, final CashDrawerInput input) {
        return CashDrawerOutput.newBuilder()
                .setLastDrawerCloseTime(
                        GetLastDrawerCloseTimeResponse.newBuilder()
                                .setStatus(status)
                                .setCorrelationId(getCorrelationId(input)))
                .build();
    }

    @SuppressWarnings("PMD.LocalVariableCouldBeFinal")
    @Override
    protected CashDrawerOutput execute(
            final CashDrawerService cashDrawerService, final CashDrawerInput input) {
        // A null return makes getEpochSecond throw, and handle turns that into an UNKNOWN_ERROR
        // response.
        Instant closeTime = cashDrawerService.getLastDrawerCloseTime();
        // Instant and Timestamp both split time into whole seconds plus nanos 0..999999999, so the
        // values copy over directly. For example, 1500 ms after epoch gives seconds 1 and nanos
        // 500000000. Half a second before epoch gives seconds -1 and nanos 500000000.
        return CashDrawerOutput.newBuilder()
                .setLastDrawerCloseTime(
                        GetLastDrawerCloseTimeResponse.newBuilder()
                                .setLastDrawerCloseTime(
                                        Timestamp.newBuilder()
                                                .setSeconds(closeTime.getEpochSecond())
                                                .setNanos(closeTime.getNano()))
                                .setStatus(okStatus())
                                .setCorrelationId(getCorrelationId(input)))
                .build();
    }
}

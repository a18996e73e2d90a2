package com.alvebex.peripheral.javapos.cashdrawer.grpc.handlers;

import com.alvebex.peripheral.javapos.cashdrawer.CashDrawerService;

import peripheral.grpc.proto.cashdrawer.v1.CashDrawerInput;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerOutput;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerStatus;
import peripheral.grpc.proto.cashdrawer.v1.GetPeripheralStatusResponse;

/**
 * Concrete handler responsible for reading the JPOS CashDrawer peripheral status.
 *
 * <p>This handler handles the case of {@code CashDrawerInput.hasPeripheralStatus} of an incoming
 * {@link CashDrawerInput}, and lets the {@code healthText} of the {@link CashDrawerService
 * CashDrawerService} determine the detected state of the {@code CashDrawer} peripheral.
 */
public class GetPeripheralStatusHandler extends CashDrawerInputHandler {

    /**
     * Create GetPeripheralStatusHandler.
     *
     * <p>Extracts the non-null header from {@code CashDrawerInput.PeripheralStatus.header} based
     * upon a {@code Function} of {@code CashDrawerInput::getPeripheralStatus
     * CashDrawerInput::getPeripheralStatus} as it returns a non-null value for the {@code
     * CashDrawerInput.PeripheralStatus.header}.
     */
    public GetPeripheralStatusHandler() {
        // The registry routes only PERIPHERAL_STATUS inputs here. For any other case this reads an
        // empty default header.
        super(input -> input.getPeripheralStatus().getHeader());
    }

    /**
     * health is left as an empty string. A receiver must check status to tell an error from a
     * blank health text.
     */
    @Override
    protected CashDrawerOutput errorOutput(
            final CashDrawerStatus status, final CashDrawerInput input) {
        return CashDrawerOutput.newBuilder()
                .setPeripheralStatus(
                        GetPeripheralStatusResponse.newBuilder()
                                .setStatus(status)
                                .setCorrelationId(getCorrelationId(input)))
                .build();
    }

    @Override
    protected CashDrawerOutput execute(
            final CashDrawerService cashDrawerService, final CashDrawerInput input) {
        // A null health text makes setHealth throw, and handle turns that into an UNKNOWN_ERROR
        // response.
        String health = cashDrawerService.getHealthText();
        return CashDrawerOutput.newBuilder()
                .setPeripheralStatus(
                        GetPeripheralStatusResponse.newBuilder()
                                .setHealth(health)
                                .setStatus(okStatus())
                                .setCorrelationId(getCorrelationId(input)))
                .build();
    }
}

package com.alvebex.peripheral.javapos.cashdrawer.grpc.handlers;

import com.alvebex.peripheral.javapos.cashdrawer.CashDrawerService;

import peripheral.grpc.proto.cashdrawer.v1.CashDrawerInput;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerOutput;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerStatus;
import peripheral.grpc.proto.cashdrawer.v1.OpenDrawerResponse;

/**
 * Concrete handler for invoking the JPOS driver of the {@code CashDrawer}.
 *
 * <p>This handler handles the case of {@code CashDrawerInput.hasOpenDrawer} of an incoming {@link
 * CashDrawerInput}, and lets the {@code openDrawer} of the {@link CashDrawerService
 * CashDrawerService} open the {@code CashDrawer} read by the CashDrawerService.
 */
public class OpenDrawerHandler extends CashDrawerInputHandler {

    /**
     * Create OpenDrawerHandler.
     *
     * <p>Extracts the non-null header from {@code CashDrawerInput.OpenDrawer.header} based upon a
     * {@code Function} of {@code CashDrawerInput::getOpenDrawer CashDrawerInput::getOpenDrawer} as
     * it returns a non-null value for the {@code CashDrawerInput.OpenDrawer.header}.
     */
    public OpenDrawerHandler() {
        // The registry routes only OPEN_DRAWER inputs here. For any other case this reads an empty
        // default header.
        super(input -> input.getOpenDrawer().getHeader());
    }

    /**
     * The error response differs from success only by its status.
     */
    @Override
    protected CashDrawerOutput errorOutput(
            final CashDrawerStatus status, final CashDrawerInput input) {
        return CashDrawerOutput.newBuilder()
                .setOpenDrawer(OpenDrawerResponse.newBuilder().setStatus(status).setCorrelationId(getCorrelationId(input)))
                .build();
    }

    @Override
    protected CashDrawerOutput execute(
            final CashDrawerService cashDrawerService, final CashDrawerInput input) {
        // OK is sent only after openDrawer returns. If it throws, handle sends errorOutput with
        // the failure status instead.
        cashDrawerService.openDrawer();
        return CashDrawerOutput.newBuilder()
                .setOpenDrawer(OpenDrawerResponse.newBuilder().setStatus(okStatus()).setCorrelationId(getCorrelationId(input)))
                .build();
    }
}

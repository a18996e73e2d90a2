package com.alvebex.peripheral.javapos.cashdrawer.grpc.handlers;

import com.alvebex.peripheral.javapos.cashdrawer.CashDrawerService;

import peripheral.grpc.proto.cashdrawer.v1.CashDrawerInput;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerOutput;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerStatus;
import peripheral.grpc.proto.cashdrawer.v1.IsOpenResponse;

/**
 * Concrete handler responsible for checking the open state of a JPOS CashDrawer.
 *
 * <p>This handler handles the case of {@code CashDrawerInput.hasIsOpen} of an incoming {@link
 * CashDrawerInput}, and lets the {@code isOpen} of the {@link CashDrawerService CashDrawerService}
 * determine if the {@code CashDrawer} read by the CashDrawerService is open by calling
 * {@link CashDrawerService#isOpen()}.
 */
public class IsOpenHandler extends CashDrawerInputHandler {

    /**
     * Create IsOpenHandler.
     *
     * <p>Extracts the non-null header from {@code CashDrawerInput.IsOpen.header} based upon a
     * {@code Function} of {@code CashDrawerInput::getIsOpen CashDrawerInput::getIsOpen} as it
     * returns a non-null value for the {@code CashDrawerInput.IsOpen.header}.
     */
    public IsOpenHandler() {
        // The registry routes only IS_OPEN inputs here. For any other case this reads an empty
        // default header.
        super(input -> input.getIsOpen().getHeader());
    }

    /**
     * open is left at its proto default of false, which looks the same as a closed drawer unless
     * status is checked.
     */
    @Override
    protected CashDrawerOutput errorOutput(
            final CashDrawerStatus status, final CashDrawerInput input) {
        return CashDrawerOutput.newBuilder()
                .setIsOpen(IsOpenResponse.newBuilder().setStatus(status).setCorrelationId(getCorrelationId(input)))
                .build();
    }

    @Override
    protected CashDrawerOutput execute(
            final CashDrawerService cashDrawerService, final CashDrawerInput input) {
        // If the device read throws, handle answers with errorOutput instead.
        boolean open = cashDrawerService.isOpen();

        return CashDrawerOutput.newBuilder()
                .setIsOpen(
                        IsOpenResponse.newBuilder()
                                .setOpen(open)
                                .setStatus(okStatus())
                                .setCorrelationId(getCorrelationId(input)))
                .build();
    }
}

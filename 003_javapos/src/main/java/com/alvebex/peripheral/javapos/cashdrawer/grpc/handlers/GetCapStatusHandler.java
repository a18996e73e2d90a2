package com.alvebex.peripheral.javapos.cashdrawer.grpc.handlers;

import com.alvebex.peripheral.javapos.cashdrawer.CashDrawerService;

import peripheral.grpc.proto.cashdrawer.v1.CashDrawerInput;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerOutput;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerStatus;
import peripheral.grpc.proto.cashdrawer.v1.GetCapStatusResponse;

/**
 * Concrete handler responsible for getting the {@code capStatus} of a JPOS {@code CashDrawer}.
 *
 * <p>This handler handles the case of {@code CashDrawerInput.hasCapStatus} of an incoming {@link
 * CashDrawerInput}, and lets the {@code capStatus} of the {@link CashDrawerService CashDrawerService}
 * determine if the {@code CashDrawer} read by the CashDrawerService has capability to report the
 * {@link CashDrawerService#isOpen()} status applied by {@link CashDrawerService#getCapStatus()}.
 */
public class GetCapStatusHandler extends CashDrawerInputHandler {

    /**
     * Create GetCapStatusHandler.
     *
     * <p>Extracts the non-null header from {@code CashDrawerInput.CapStatus.header} based upon a
     * {@code Function} of {@code CashDrawerInput::getCapStatus CashDrawerInput::getCapStatus} as it
     * returns a non-null value for the {@code CashDrawerInput.CapStatus.header}.
     */
    public GetCapStatusHandler() {
        // The registry routes only CAP_STATUS inputs here. For any other case this reads an empty
        // default header.
        super(input -> input.getCapStatus().getHeader());
    }

    /**
     * capStatus is left at its proto default of false. A receiver must check status before
     * trusting capStatus.
     */
    @Override
    protected CashDrawerOutput errorOutput(
            final CashDrawerStatus status, final CashDrawerInput input) {
        return CashDrawerOutput.newBuilder()
                .setCapStatus(
                        GetCapStatusResponse.newBuilder()
                                .setStatus(status)
                                .setCorrelationId(getCorrelationId(input)))
                .build();
    }

    @Override
    protected CashDrawerOutput execute(
            final CashDrawerService cashDrawerService, final CashDrawerInput input) {
        // The device is queried first. If this throws, handle builds errorOutput, so no response
        // ever pairs an OK status with a made-up value.
        boolean capStatus = cashDrawerService.getCapStatus();
        return CashDrawerOutput.newBuilder()
                .setCapStatus(
                        GetCapStatusResponse.newBuilder()
                                .setCapStatus(capStatus)
                                .setStatus(okStatus())
                                .setCorrelationId(getCorrelationId(input)))
                .build();
    }
}

package com.alvebex.peripheral.javapos.cashdrawer.grpc.handlers;

import com.alvebex.peripheral.javapos.cashdrawer.CashDrawerService;

import peripheral.grpc.proto.cashdrawer.v1.CashDrawerInput;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerOutput;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerStatus;
import peripheral.grpc.proto.cashdrawer.v1.GetPeripheralInfoResponse;

/**
 * Concrete handler responsible for getting info of the {@code CashDrawer} device.
 *
 * <p>This handler handles the case of {@code CashDrawerInput.hasPeripheralInfo} of an incoming
 * {@link CashDrawerInput}, and lets the {@code peripheralInfo} of the {@link CashDrawerService
 * CashDrawerService} determine the {@code peripheral description} of a peripheral tied to JPOS.
 */
public class GetPeripheralInfoHandler extends CashDrawerInputHandler {

    /**
     * Create GetPeripheralInfoHandler.
     *
     * <p>Extracts the non-null header from {@code CashDrawerInput.PeripheralInfo.header} based upon
     * a {@code Function} of {@code CashDrawerInput::getPeripheralInfo
     * CashDrawerInput::getPeripheralInfo} as it returns a non-null value for the {@code
     * CashDrawerInput.PeripheralInfo.header}.
     */
    public GetPeripheralInfoHandler() {
        // The registry routes only PERIPHERAL_INFO inputs here. For any other case this reads an
        // empty default header.
        super(input -> input.getPeripheralInfo().getHeader());
    }

    /**
     * peripheralInfo is left unset. Only the status and the correlation id are filled.
     */
    @Override
    protected CashDrawerOutput errorOutput(
            final CashDrawerStatus status, final CashDrawerInput input) {
        return CashDrawerOutput.newBuilder()
                .setPeripheralInfo(
                        GetPeripheralInfoResponse.newBuilder()
                                .setStatus(status)
                                .setCorrelationId(getCorrelationId(input)))
                .build();
    }

    @Override
    protected CashDrawerOutput execute(
            final CashDrawerService cashDrawerService, final CashDrawerInput input) {
        // The whole info message is built before anything is sent. A null description or name
        // makes its protobuf setter throw, so the caller gets an UNKNOWN_ERROR response rather
        // than partial info. The versions go through String.valueOf unformatted, so a numeric
        // version such as 1014000 arrives as "1014000", not as dotted text.
        var info = cashDrawerService.getPeripheralInfo();
        return CashDrawerOutput.newBuilder()
                .setPeripheralInfo(
                        GetPeripheralInfoResponse.newBuilder()
                                .setPeripheralInfo(
                                        GetPeripheralInfoResponse.PeripheralInfo.newBuilder()
                                                .setDeviceControlDescription(
                                                        info.deviceControlDescription())
                                                .setDeviceControlVersion(
                                                        String.valueOf(info.deviceControlVersion()))
                                                .setDeviceServiceDescription(
                                                        info.deviceServiceDescription())
                                                .setDeviceServiceVersion(
                                                        String.valueOf(info.deviceServiceVersion()))
                                                .setPhysicalDeviceDescription(
                                                        info.physicalDeviceDescription())
                                                .setPhysicalDeviceName(info.physicalDeviceName()))
                                .setStatus(okStatus())
                                .setCorrelationId(getCorrelationId(input)))
                .build();
    }
}

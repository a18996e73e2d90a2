package com.alvebex.peripheral.javapos.cashdrawer.grpc;

import com.alvebex.peripheral.javapos.cashdrawer.grpc.handlers.CashDrawerInputHandler;

import peripheral.grpc.proto.cashdrawer.v1.CashDrawerInput;

/**
 * Cash drawer message handlers.
 *
 */
public interface CashDrawerHandlers {

    /**
     * Get handler for a message case.
     *
     * @param messageCase the message case
     * @return the handler
     */
    CashDrawerInputHandler getHandler(CashDrawerInput.MessageCase messageCase);
}

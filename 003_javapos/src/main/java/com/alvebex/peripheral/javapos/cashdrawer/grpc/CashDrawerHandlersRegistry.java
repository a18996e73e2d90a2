/*
 * Maps each of six supported message cases to one handler instance, built once in the constructor
 * and reused for every later message of that case. getHandler is a plain lookup that throws
 * IllegalStateException for any case without an entry, such as a message whose oneof is unset, so
 * callers never receive null.
 */
package com.alvebex.peripheral.javapos.cashdrawer.grpc;

import com.alvebex.peripheral.javapos.cashdrawer.grpc.handlers.CashDrawerInputHandler;
import com.alvebex.peripheral.javapos.cashdrawer.grpc.handlers.GetCapStatusHandler;
import com.alvebex.peripheral.javapos.cashdrawer.grpc.handlers.GetLastDrawerCloseTimeHandler;
import com.alvebex.peripheral.javapos.cashdrawer.grpc.handlers.GetPeripheralInfoHandler;
import com.alvebex.peripheral.javapos.cashdrawer.grpc.handlers.GetPeripheralStatusHandler;
import com.alvebex.peripheral.javapos.cashdrawer.grpc.handlers.IsOpenHandler;
import com.alvebex.peripheral.javapos.cashdrawer.grpc.handlers.OpenDrawerHandler;

import java.util.EnumMap;

import peripheral.grpc.proto.cashdrawer.v1.CashDrawerInput.MessageCase;

class CashDrawerHandlersRegistry implements CashDrawerHandlers {
    /**
     * EnumMap stores entries by enum ordinal; get with a null key returns null rather than
     * throwing, so a null case also ends in the exception below.
     */
    private final EnumMap<MessageCase, CashDrawerInputHandler> handlers =
            new EnumMap<>(MessageCase.class);

    public CashDrawerHandlersRegistry() {
        this.handlers.put(MessageCase.OPEN_DRAWER, new OpenDrawerHandler());
        this.handlers.put(MessageCase.IS_OPEN, new IsOpenHandler());
        this.handlers.put(MessageCase.CAP_STATUS, new GetCapStatusHandler());
        this.handlers.put(
                MessageCase.LAST_DRAWER_CLOSE_TIME, new GetLastDrawerCloseTimeHandler());
        this.handlers.put(MessageCase.PERIPHERAL_INFO, new GetPeripheralInfoHandler());
        this.handlers.put(MessageCase.PERIPHERAL_STATUS, new GetPeripheralStatusHandler());
    }

    @Override
    public CashDrawerInputHandler getHandler(MessageCase messageCase) {
        CashDrawerInputHandler handler = this.handlers.get(messageCase);
        if (handler == null) {
            throw new IllegalStateException("No handler for message: %s".formatted(messageCase));
        }
        return handler;
    }
}

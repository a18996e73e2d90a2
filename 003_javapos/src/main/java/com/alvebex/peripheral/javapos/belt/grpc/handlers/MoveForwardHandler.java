/*
 * Handles the move-forward request: calls moveForward on the belt service and answers with an OK
 * status, echoing the correlation id from the request header.
 */
package com.alvebex.peripheral.javapos.belt.grpc.handlers;

import com.alvebex.device.protobuf.belt.v1.ConveyorBeltInput;
import com.alvebex.device.protobuf.belt.v1.ConveyorBeltOutput;
import com.alvebex.device.protobuf.belt.v1.ConveyorBeltStatus;
import com.alvebex.device.protobuf.belt.v1.MoveForwardResponse;
import com.alvebex.peripheral.javapos.belt.ConveyorBeltService;

public class MoveForwardHandler extends ConveyorBeltInputHandler {

  public MoveForwardHandler() {
    super(input -> input.getMoveForward().getHeader());
  }

  /**
   * The base class also calls this when execute throws, so failures return the same
   * MoveForwardResponse shape with the error status in place of OK.
   */
  @Override
  protected ConveyorBeltOutput errorOutput(ConveyorBeltStatus status,
          ConveyorBeltInput input) {
    return ConveyorBeltOutput.newBuilder().setMoveForward(
            MoveForwardResponse.newBuilder().setStatus(status).setCorrelationId(getCorrelationId(input))).build();
  }

  @Override
  protected ConveyorBeltOutput execute(
          ConveyorBeltService conveyorBeltService, ConveyorBeltInput input) {
    conveyorBeltService.moveForward();
    return ConveyorBeltOutput.newBuilder().setMoveForward(
            MoveForwardResponse.newBuilder().setStatus(okStatus()).setCorrelationId(getCorrelationId(input))).build();
  }
}

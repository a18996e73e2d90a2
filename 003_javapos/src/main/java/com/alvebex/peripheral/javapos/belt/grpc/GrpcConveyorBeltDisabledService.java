package com.alvebex.peripheral.javapos.belt.grpc;

import java.io.IOException;

/** A disabled implementation of GrpcConveyorBeltService. Used when conveyor belt is disabled. */
public class GrpcConveyorBeltDisabledService implements GrpcConveyorBeltService {

  /**
   * Nothing to close: no connection or device is held.
   */
  @Override
  public void close() throws IOException {}
}

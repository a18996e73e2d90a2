package com.alvebex.peripheral.javapos.belt.grpc;

import java.io.Closeable;

/** Service interface for gRPC conveyor belt service. */
public interface GrpcConveyorBeltService extends Closeable {}

package com.alvebex.peripheral.javapos.belt;

import com.alvebex.peripheral.javapos.belt.grpc.GrpcConveyorBeltDisabledService;
import com.alvebex.peripheral.javapos.belt.grpc.GrpcConveyorBeltService;
import com.alvebex.peripheral.javapos.belt.grpc.GrpcConveyorBeltServiceImpl;

import grpc.connector.ClientCredentials;

import io.grpc.ManagedChannel;

/** Factory class for creation of the GrpcConveyorBeltServiceImpl. */
public class GrpcConveyorBeltServiceFactory {

  private GrpcConveyorBeltServiceFactory() {}

  /**
   * Create the gRPC conveyor belt service.
   *
   * @param channel channel.
   * @param credentials credentials.
   * @return GrpcConveyorBeltService.
   */
  public static GrpcConveyorBeltService create(
      final ManagedChannel channel, final ClientCredentials credentials) {
    final ConveyorBeltConfig config = ConveyorBeltConfig.load();
    // Enabled unless the logical name is the disabled sentinel, which is also the default when
    // nothing is configured.
    if (config.isBeltEnabled()) { // return a working service
      return new GrpcConveyorBeltServiceImpl(channel, credentials, config);
    }
    // The dummy holds no connection or device, so closing it does nothing.
    return new GrpcConveyorBeltDisabledService(); // return a dummy service
  }
}

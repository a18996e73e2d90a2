/*
 * Starts the peripheral gRPC client process: calls SingletonProcess.enforce, then opens one gRPC
 * channel and obtains client credentials. It builds the printer, cash drawer and conveyor belt
 * services on that shared channel and passes them, with the channel, to a JVM shutdown hook. It
 * then blocks the main thread indefinitely.
 */
package com.alvebex.peripheral.javapos.startup;

import com.alvebex.peripheral.cashchanger.cashguard.startup.ShutdownHook;
import com.alvebex.peripheral.javapos.belt.GrpcConveyorBeltServiceFactory;
import com.alvebex.peripheral.javapos.belt.grpc.GrpcConveyorBeltService;
import com.alvebex.peripheral.javapos.cashdrawer.grpc.GrpcCashDrawerService;
import com.alvebex.peripheral.javapos.printer.grpc.GrpcPrinterService;

import grpc.connector.ChannelFactory;
import grpc.connector.ClientCredentials;
import grpc.connector.CredentialsFactory;

import io.grpc.ManagedChannel;

import java.io.Closeable;

public final class Application {

  private Application() {}

  public static void main(String[] args) throws InterruptedException {

    SingletonProcess.enforce();

    ManagedChannel channel = ChannelFactory.create().newChannel("peripheral-grpc.vendor.example");
    ClientCredentials credentials = CredentialsFactory.create().getCredentials();

    // All services share one channel and one set of credentials.
    GrpcPrinterService printerService = new GrpcPrinterService(channel, credentials);
    GrpcCashDrawerService cashDrawerService = new GrpcCashDrawerService(channel, credentials);
    GrpcConveyorBeltService conveyorBeltService =
        GrpcConveyorBeltServiceFactory.create(channel, credentials);

    // The channel is wrapped as a Closeable so it can be handed to the hook alongside the
    // services.
    Runtime.getRuntime().addShutdownHook(ShutdownHook.shutdownHook(printerService, cashDrawerService,
        conveyorBeltService, new CloseableChannel(channel)));

    // Keep the main thread alive until the process is terminated
    Thread.currentThread().join();
  }

  /**
   * Adapts ManagedChannel to Closeable; shutdownNow cancels in-flight calls instead of waiting for
   * them to finish.
   */
  private record CloseableChannel(ManagedChannel channel) implements Closeable {
    @Override
    public void close() {
      this.channel.shutdownNow();
    }
  }
}

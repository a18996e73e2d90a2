/*
 * Plays the server end of the three bidirectional gRPC streams, standing in for the host that the
 * connector dials. Each service hands the connector's observer to one TestHost and returns that
 * host's collecting observer. Everything the connector sends therefore lands in that host's queue,
 * and tests reply through the same host. A second stream on the same service would replace the
 * observer stored by the first.
 */
package com.alvebex.peripheral.javapos;

import com.alvebex.device.protobuf.belt.v1.ConveyorBeltInput;
import com.alvebex.device.protobuf.belt.v1.ConveyorBeltOutput;
import com.alvebex.device.protobuf.belt.v1.ConveyorBeltServiceGrpc;
import io.grpc.ServerBuilder;
import io.grpc.stub.StreamObserver;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerInput;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerOutput;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerServiceGrpc;
import peripheral.grpc.proto.printer.v1.PrinterInput;
import peripheral.grpc.proto.printer.v1.PrinterOutput;
import peripheral.grpc.proto.printer.v1.PrinterServiceGrpc;

/** The host side of the printer, cash drawer and conveyor belt streams in tests. */
public final class DeviceHosts {
  /**
   * One TestHost per device, public so tests read and write each stream directly; each keeps its
   * queue for as long as this object lives.
   */
  public final TestHost<PrinterInput, PrinterOutput> printer = new TestHost<>();
  public final TestHost<CashDrawerInput, CashDrawerOutput> drawer = new TestHost<>();
  public final TestHost<ConveyorBeltInput, ConveyorBeltOutput> belt = new TestHost<>();

  /** Adds the three stream services to the server being built. */
  public ServerBuilder<?> serve(ServerBuilder<?> builder) {
    // Returns the caller's builder with services added, so the caller can chain build() and
    // start(). Nothing is started here.
    return builder
        .addService(
            new PrinterServiceGrpc.PrinterServiceImplBase() {
              @Override
              public StreamObserver<PrinterOutput> printerStream(StreamObserver<PrinterInput> out) {
                // The argument sends PrinterInput to the connector, and the returned observer
                // receives the connector's PrinterOutput.
                return printer.accept(out);
              }
            })
        .addService(
            new CashDrawerServiceGrpc.CashDrawerServiceImplBase() {
              @Override
              public StreamObserver<CashDrawerOutput> cashDrawerStream(
                  StreamObserver<CashDrawerInput> out) {
                return drawer.accept(out);
              }
            })
        .addService(
            new ConveyorBeltServiceGrpc.ConveyorBeltServiceImplBase() {
              @Override
              public StreamObserver<ConveyorBeltOutput> conveyorBeltStream(
                  StreamObserver<ConveyorBeltInput> out) {
                return belt.accept(out);
              }
            });
  }
}

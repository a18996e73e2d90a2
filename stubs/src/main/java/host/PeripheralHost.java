/*
 * Stand-in for the peripheral host server (not available here): a plaintext gRPC server on
 * HOST_PORT (default 50051) serving the host side of every stream the connectors open. Each line
 * typed on standard input is "<stream> <message in protobuf text format>" and is sent on that
 * stream; every message received is printed as "<stream> < <message>". It computes nothing itself.
 */
package host;

import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.alvebex.device.protobuf.belt.v1.ConveyorBeltInput;
import com.alvebex.device.protobuf.belt.v1.ConveyorBeltOutput;
import com.alvebex.device.protobuf.belt.v1.ConveyorBeltServiceGrpc;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.stub.StreamObserver;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerInput;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerOutput;
import peripheral.grpc.proto.cashdrawer.v1.CashDrawerServiceGrpc;
import peripheral.grpc.proto.printer.v1.PrinterInput;
import peripheral.grpc.proto.printer.v1.PrinterOutput;
import peripheral.grpc.proto.printer.v1.PrinterServiceGrpc;

public final class PeripheralHost {

  /** The open stream to a connector for each stream name, and the type of what is sent on it. */
  private final Map<String, StreamObserver<Message>> streams = new ConcurrentHashMap<>();
  private final Map<String, Message> sentTypes = new ConcurrentHashMap<>();

  public static void main(String[] args) throws Exception {
    // Only what crosses the streams goes to standard output.
    ((ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger("ROOT"))
        .setLevel(ch.qos.logback.classic.Level.WARN);
    int port = Integer.parseInt(System.getenv().getOrDefault("HOST_PORT", "50051"));
    var host = new PeripheralHost();
    Server server = host.server(ServerBuilder.forPort(port)).build().start();
    System.err.println("peripheral host listening on " + port);
    host.readCommands(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    server.shutdownNow();
  }

  /** Adds the host side of every connector stream to the builder. */
  public ServerBuilder<?> server(ServerBuilder<?> builder) {
    sentTypes.put("printer", PrinterInput.getDefaultInstance());
    sentTypes.put("cashdrawer", CashDrawerInput.getDefaultInstance());
    sentTypes.put("belt", ConveyorBeltInput.getDefaultInstance());
    return builder
        .addService(
            new PrinterServiceGrpc.PrinterServiceImplBase() {
              @Override
              public StreamObserver<PrinterOutput> printerStream(StreamObserver<PrinterInput> out) {
                return accept("printer", out);
              }
            })
        .addService(
            new CashDrawerServiceGrpc.CashDrawerServiceImplBase() {
              @Override
              public StreamObserver<CashDrawerOutput> cashDrawerStream(
                  StreamObserver<CashDrawerInput> out) {
                return accept("cashdrawer", out);
              }
            })
        .addService(
            new ConveyorBeltServiceGrpc.ConveyorBeltServiceImplBase() {
              @Override
              public StreamObserver<ConveyorBeltOutput> conveyorBeltStream(
                  StreamObserver<ConveyorBeltInput> out) {
                return accept("belt", out);
              }
            });
  }

  /** Reads "stream message" lines until the input ends. */
  public void readCommands(BufferedReader in) throws java.io.IOException {
    String line;
    while ((line = in.readLine()) != null) {
      line = line.strip();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      int space = line.indexOf(' ');
      String stream = space < 0 ? line : line.substring(0, space);
      String text = space < 0 ? "" : line.substring(space + 1);
      try {
        send(stream, text);
      } catch (TextFormat.ParseException | IllegalStateException e) {
        System.err.println(stream + " ! " + e.getMessage());
      }
    }
  }

  /** Parses the text as the message type of the stream and sends it there. */
  public void send(String stream, String text) throws TextFormat.ParseException {
    Message type = sentTypes.get(stream);
    if (type == null) {
      throw new IllegalStateException("unknown stream, one of " + sentTypes.keySet());
    }
    var builder = type.newBuilderForType();
    TextFormat.merge(text, builder);
    var observer = streams.get(stream);
    if (observer == null) {
      throw new IllegalStateException("no connector on this stream");
    }
    synchronized (observer) {
      observer.onNext(builder.build());
    }
  }

  @SuppressWarnings("unchecked")
  private <I extends Message, O extends Message> StreamObserver<O> accept(
      String stream, StreamObserver<I> toConnector) {
    var observer = (StreamObserver<Message>) toConnector;
    streams.put(stream, observer);
    System.err.println(stream + " stream opened");
    return received(stream, observer);
  }

  /** Prints what arrives on a stream; the stream is forgotten when it ends. */
  <O extends Message> StreamObserver<O> received(String stream, StreamObserver<Message> own) {
    return new StreamObserver<>() {
      @Override
      public void onNext(O message) {
        print(stream + " < " + TextFormat.printer().emittingSingleLine(true).printToString(message));
      }

      @Override
      public void onError(Throwable t) {
        streams.remove(stream, own);
        System.err.println(stream + " stream failed: " + t.getMessage());
      }

      @Override
      public void onCompleted() {
        streams.remove(stream, own);
        System.err.println(stream + " stream closed");
        if (own != null) {
          own.onCompleted();
        }
      }
    };
  }

  private static synchronized void print(String line) {
    System.out.println(line);
    System.out.flush();
  }
}

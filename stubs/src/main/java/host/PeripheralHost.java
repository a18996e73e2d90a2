/*
 * Stand-in for the peripheral host server (not available here): a plaintext gRPC server on
 * HOST_PORT (default 50051) serving the host side of every stream the connectors open. Each line
 * typed on standard input is "<stream> <message in protobuf text format>" and is sent on that
 * stream; every message received is printed as "<stream> < <message>". It computes nothing itself.
 * The "notifications" stream is the other way round: the host opens it as a client to the
 * CashGuard connector's notification service at NOTIFICATIONS_TARGET (default localhost:9000),
 * with the tenant-id header set to TENANT_ID.
 */
package host;

import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.alvebex.device.protobuf.belt.v1.ConveyorBeltInput;
import com.alvebex.device.protobuf.belt.v1.ConveyorBeltOutput;
import com.alvebex.device.protobuf.belt.v1.ConveyorBeltServiceGrpc;
import com.alvebex.device.protobuf.cashchanger.v1.StreamingMessageServiceGrpc;
import com.alvebex.device.protobuf.cashchanger.v1.ToClientMessage;
import com.alvebex.device.protobuf.cashchanger.v1.ToServerMessage;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.StreamingNotificationServiceGrpc;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.ToClientNotificationMessage;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.ToServerNotificationMessage;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.stub.MetadataUtils;
import io.grpc.stub.StreamObserver;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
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
  private io.grpc.ManagedChannel notificationsChannel;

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
    sentTypes.put("cashguard", ToClientMessage.getDefaultInstance());
    sentTypes.put("notifications", ToServerNotificationMessage.getDefaultInstance());
    return builder
        .addService(
            new StreamingMessageServiceGrpc.StreamingMessageServiceImplBase() {
              @Override
              public StreamObserver<ToServerMessage> stream(StreamObserver<ToClientMessage> out) {
                return accept("cashguard", out);
              }
            })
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
    if (stream.equals("notifications")) {
      openNotifications();
    }
    var observer = streams.get(stream);
    if (observer == null) {
      throw new IllegalStateException("no connector on this stream");
    }
    synchronized (observer) {
      observer.onNext(builder.build());
    }
  }

  /** Opens the client stream to the connector's notification service unless it is open. */
  private synchronized void openNotifications() {
    if (streams.containsKey("notifications")) {
      return;
    }
    if (notificationsChannel == null) {
      String target = System.getenv().getOrDefault("NOTIFICATIONS_TARGET", "localhost:9000");
      notificationsChannel = ManagedChannelBuilder.forTarget(target).usePlaintext().build();
    }
    var headers = new Metadata();
    String tenant = System.getenv("TENANT_ID");
    if (tenant != null) {
      headers.put(Metadata.Key.of("tenant-id", Metadata.ASCII_STRING_MARSHALLER), tenant);
    }
    var stub =
        StreamingNotificationServiceGrpc.newStub(notificationsChannel)
            .withInterceptors(MetadataUtils.newAttachHeadersInterceptor(headers));
    var own = new AtomicReference<StreamObserver<Message>>();
    StreamObserver<ToClientNotificationMessage> replies = received("notifications", own);
    @SuppressWarnings("unchecked")
    var toConnector = (StreamObserver<Message>) (StreamObserver<?>) stub.stream(replies);
    own.set(toConnector);
    streams.put("notifications", toConnector);
  }

  @SuppressWarnings("unchecked")
  private <I extends Message, O extends Message> StreamObserver<O> accept(
      String stream, StreamObserver<I> toConnector) {
    var observer = (StreamObserver<Message>) toConnector;
    streams.put(stream, observer);
    System.err.println(stream + " stream opened");
    return received(stream, new AtomicReference<>(observer));
  }

  /** Prints what arrives on a stream; the stream is forgotten when it ends. */
  <O extends Message> StreamObserver<O> received(
      String stream, AtomicReference<StreamObserver<Message>> own) {
    return new StreamObserver<>() {
      @Override
      public void onNext(O message) {
        print(stream + " < " + TextFormat.printer().emittingSingleLine(true).printToString(message));
      }

      @Override
      public void onError(Throwable t) {
        streams.remove(stream, own.get());
        System.err.println(stream + " stream failed: " + t.getMessage());
      }

      @Override
      public void onCompleted() {
        streams.remove(stream, own.get());
        System.err.println(stream + " stream closed");
        own.get().onCompleted();
      }
    };
  }

  private static synchronized void print(String line) {
    System.out.println(line);
    System.out.flush();
  }
}

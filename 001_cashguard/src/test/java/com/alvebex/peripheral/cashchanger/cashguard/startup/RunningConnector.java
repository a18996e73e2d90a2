/*
 * Runs the connector in a child JVM with this test's class path and drives it from both sides. The
 * constructor starts an in-process gRPC server for the command stream, whose calls go to commands,
 * and reserves a free port for the notification server the child will run. start passes both ports
 * and the directory paths through environment variables, then collects the child's merged output
 * into log on a daemon thread. customer writes to the child's standard input, and
 * openNotifications connects to the child's port. close stops the child first and then the host.
 */
package com.alvebex.peripheral.cashchanger.cashguard.startup;

import com.alvebex.device.protobuf.cashchanger.v1.StreamingMessageServiceGrpc;
import com.alvebex.device.protobuf.cashchanger.v1.ToClientMessage;
import com.alvebex.device.protobuf.cashchanger.v1.ToServerMessage;
import com.alvebex.device.protobuf.cashchanger.v1.common.Common;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.StreamingNotificationServiceGrpc;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.ToClientNotificationMessage;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.ToServerNotificationMessage;
import com.alvebex.peripheral.cashchanger.cashguard.v1.TestDoubles;
import com.alvebex.peripheral.javapos.TestHost;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.stub.MetadataUtils;
import io.grpc.stub.StreamObserver;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The CashGuard connector started as its own process, the way the README starts it, with a host
 * for its command stream and a client for its notification stream.
 */
final class RunningConnector implements AutoCloseable {
  /**
   * Taken from TestDoubles; every request the tests build sets this source.
   */
  static final Common.Source SOURCE = TestDoubles.SOURCE;

  final Path dir;
  /**
   * Receives the child's command stream: the child dials in, and tests send commands and read the
   * replies through this host.
   */
  final TestHost<ToClientMessage, ToServerMessage> commands = new TestHost<>();
  /**
   * Client side of the notification stream that the child serves; it is connected only by
   * openNotifications.
   */
  final TestHost<ToServerNotificationMessage, ToClientNotificationMessage> notifications =
      new TestHost<>();
  /**
   * A copy-on-write list, because the reader thread appends to it while tests scan it.
   */
  final List<String> log = new CopyOnWriteArrayList<>();
  private final Server host;
  private final int port;
  private Process process;
  private Writer customer;
  private ManagedChannel notificationChannel;

  RunningConnector(Path dir) throws IOException {
    this.dir = dir;
    // All three directories exist before the child starts. run is its working directory, while
    // config and logs are passed to it by path.
    Files.createDirectories(dir.resolve("run"));
    Files.createDirectories(dir.resolve("config"));
    Files.createDirectories(dir.resolve("logs"));
    // Port 0 lets the system pick a free port, which start reads back through getPort.
    host =
        ServerBuilder.forPort(0)
            .addService(
                new StreamingMessageServiceGrpc.StreamingMessageServiceImplBase() {
                  @Override
                  public StreamObserver<ToServerMessage> stream(
                      StreamObserver<ToClientMessage> out) {
                    return commands.accept(out);
                  }
                })
            .build()
            .start();
    // The socket is closed at once, so the port is free for the child's notification server to
    // bind.
    try (var socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
  }

  /** Starts the connector with the given settings on top of the usual ones. */
  RunningConnector start(Map<String, String> settings) throws IOException {
    // Uses the same Java runtime as the tests and allows native access for classes on the class
    // path.
    var java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    // The child runs in the run directory, which is where the restart test expects the recovery
    // file. Standard error is merged into the output that log collects.
    var builder =
        new ProcessBuilder(
                java,
                "--enable-native-access=ALL-UNNAMED",
                "-cp",
                System.getProperty("java.class.path"),
                Application.class.getName())
            .directory(dir.resolve("run").toFile())
            .redirectErrorStream(true);
    var env = builder.environment();
    // The child dials the command host at PERIPHERAL_HOST and listens for notifications on PORT.
    env.put("PERIPHERAL_HOST", "localhost:" + host.getPort());
    env.put("PORT", String.valueOf(port));
    // These ids produce the file names the tests use: t1-bu1-ws1.json under CCC_DIR and
    // SE-bu1-ws1.config under CONFIG_DIR.
    env.put("TENANT_ID", "t1");
    env.put("COUNTRY_CODE", "SE");
    env.put("BUSINESS_UNIT_ID", "bu1");
    env.put("WORKSTATION_ID", "ws1");
    env.put("ACCESS_TOKEN", "token");
    env.put("CONFIG_DIR", dir.resolve("config").toString());
    env.put("CCC_DIR", dir.resolve("ccc").toString());
    env.put("CGLOGS", dir.resolve("logs").toString());
    // Applied last, so a test's settings override any of the defaults above.
    env.putAll(settings);
    process = builder.start();
    // Kept open for the whole run; each customer call writes and flushes one line.
    customer = new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
    // A daemon thread, so it cannot keep the test JVM alive. It ends when the child's output
    // reaches end of file.
    Thread.ofPlatform()
        .daemon()
        .start(
            () -> {
              try (var reader =
                  new BufferedReader(
                      new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                  log.add(line);
                }
              } catch (IOException e) {
                // A read failure is recorded as a log line instead of being thrown, because
                // nothing joins this thread.
                log.add("log closed: " + e);
              }
            });
    return this;
  }

  /** Waits up to the timeout for a log line containing the text. */
  boolean logged(String text, long seconds) throws InterruptedException {
    // Polls every 100 ms. With seconds of 1 the list is checked about ten times, while with 0 the
    // loop never runs and the result is false even if the line is present.
    long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
    while (System.nanoTime() < end) {
      if (log.stream().anyMatch(line -> line.contains(text))) {
        return true;
      }
      Thread.sleep(100);
    }
    return false;
  }

  /** Types a customer action on the cash changer's standard input. */
  void customer(String action) throws IOException {
    // The newline ends the line the child reads, and flush pushes it through the buffered writer
    // at once.
    customer.write(action + "\n");
    customer.flush();
  }

  /** Opens the notification stream as the host does, with the tenant header. */
  void openNotifications() {
    // Plaintext connection to the port reserved in the constructor.
    notificationChannel = ManagedChannelBuilder.forAddress("localhost", port).usePlaintext().build();
    var headers = new Metadata();
    // The header name and the value t1 match TenantId.headerKey and the TENANT_ID set in start.
    headers.put(Metadata.Key.of("tenant-id", Metadata.ASCII_STRING_MARSHALLER), "t1");
    var stub =
        StreamingNotificationServiceGrpc.newStub(notificationChannel)
            .withInterceptors(MetadataUtils.newAttachHeadersInterceptor(headers));
    notifications.open(stub::stream);
  }

  /** Asks the process to stop, as the operating system would, and waits for it. */
  int stop() throws InterruptedException {
    // Closes the client channel, and resetting it to null lets stop run more than once.
    if (notificationChannel != null) {
      notificationChannel.shutdownNow();
      notificationChannel = null;
    }
    // Calling stop before start returns 0 without touching any process.
    if (process == null) {
      return 0;
    }
    // destroy requests a normal termination, and the child gets 20 seconds to end before
    // destroyForcibly is used.
    process.destroy();
    if (!process.waitFor(20, TimeUnit.SECONDS)) {
      process.destroyForcibly();
    }
    return process.exitValue();
  }

  Process process() {
    return process;
  }

  @Override
  public void close() throws InterruptedException {
    // The child goes first, then the command host it was connected to.
    stop();
    host.shutdownNow();
  }
}

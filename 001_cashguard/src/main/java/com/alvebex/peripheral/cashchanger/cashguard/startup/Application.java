/*
 * Wires the connector together at startup and then keeps the process alive. It opens a gRPC client
 * channel, reads the client credentials and configures logging from them. It builds one
 * CashChangerStateMachine around the vendor SDK singleton, and every SDK-facing service here is
 * built on that machine's service interface. One CashGuardStateRegistry, backed by a
 * ConcurrentHashMap and a RecoveryService, is handed to every service and port, so all of them
 * read and write the same device state. Notification, exchange and regret traffic is served by a
 * local gRPC server, while the session, state and payment ports are given, with the outbound
 * channel, to CashChangerStreamAdapter. Recovery runs once the server is started, then a shutdown
 * hook is registered and the main thread blocks.
 */
package com.alvebex.peripheral.cashchanger.cashguard.startup;

import com.cashguard.integration.services.cashchanger.CGCashChangerServiceFactory;
import com.cashguard.integration.services.cashchanger.ICGCashChangerService;
import com.alvebex.device.protobuf.cashchanger.v1.AcceptPaidInRequest;
import com.alvebex.device.protobuf.cashchanger.v1.AcceptPaidInResponse;
import com.alvebex.device.protobuf.cashchanger.v1.DisablePayInEvent;
import com.alvebex.device.protobuf.cashchanger.v1.DisablePayInEventResponse;
import com.alvebex.device.protobuf.cashchanger.v1.EnablePayInEvent;
import com.alvebex.device.protobuf.cashchanger.v1.EnablePayInEventResponse;
import com.alvebex.device.protobuf.cashchanger.v1.LoginRequest;
import com.alvebex.device.protobuf.cashchanger.v1.LoginResponse;
import com.alvebex.device.protobuf.cashchanger.v1.LogoutRequest;
import com.alvebex.device.protobuf.cashchanger.v1.LogoutResponse;
import com.alvebex.device.protobuf.cashchanger.v1.PayOutRequest;
import com.alvebex.device.protobuf.cashchanger.v1.PayOutResponse;
import com.alvebex.device.protobuf.cashchanger.v1.common.Common;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.AmountUpdateEvent;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.CancelExchangeRequest;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.CancelExchangeResponse;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.CashLevelWarningEvent;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.ErrorEvent;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.ExchangeRequest;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.ExchangeResponse;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.RegretRequest;
import com.alvebex.device.protobuf.cashchanger.v1.notifications.RegretResponse;
import com.alvebex.logging.logback.LogConfigurer;
import com.alvebex.logging.logback.LogEntryEnhancer;
import com.alvebex.peripheral.cashchanger.cashguard.flags.LogLevelFeatureFlag;
import com.alvebex.peripheral.cashchanger.cashguard.log.DllLogInterceptor;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.in.grpc.CashChangerIdentity;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.in.grpc.CashChangerNotificationsStream;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.in.grpc.CashChangerStreamAdapter;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.ProtobufMapperRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.events.AmountUpdateNotificationMapper;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.events.CashLevelWarningNotificationMapper;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.events.ErrorNotificationMapper;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.requests.AcceptPaidInRequestMapper;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.requests.CancelExchangeRequestMapper;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.requests.DisablePayInRequestMapper;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.requests.EnablePayInRequestMapper;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.requests.ExchangeRequestMapper;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.requests.LoginRequestMapper;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.requests.LogoutRequestMapper;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.requests.PayOutRequestMapper;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.requests.RegretRequestMapper;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.responses.AcceptPaidInResponseMapper;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.responses.CancelExchangeResponseMapper;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.responses.DisablePayInResponseMapper;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.responses.EnablePayInResponseMapper;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.responses.ExchangeResponseMapper;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.responses.LoginResponseMapper;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.responses.LogoutResponseMapper;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.responses.PayOutResponseMapper;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.responses.RegretResponseMapper;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.NotificationsInMemoryRepository;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.NotificationPublishingService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.client.CashGuardPaymentService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.client.CashGuardSessionService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.client.CashGuardStateService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.client.EnablePayInService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.client.InitializeService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.client.ListenerService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.client.LoginService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.client.ManageCashService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.server.exchange.CashGuardExchangeService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.server.exchange.ExchangeService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.server.regret.CashGuardRegretService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.services.server.regret.RegretService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.DeviceIdentity;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.TenantId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.events.AmountUpdateNotification;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.events.CashLevelWarningNotification;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.events.ErrorNotification;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToAcceptPaidIn;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToCancelExchange;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToDisablePayIn;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToEnablePayIn;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToExchange;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToLogin;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToLogout;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToPayOut;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToRegret;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToCancelExchangeResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToDisablePayInResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToEnablePayInResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToExchangeResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToLoginResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToLogoutResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToPayInResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToPayOutResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToRegretResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.state.CashGuardStateRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.service.GrpcTenantIdInterceptor;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.service.i18n.TranslationServiceImpl;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.service.recovery.RecoveryService;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.statemachine.CashChangerStateMachine;

import feature.flags.logging.LogbackFeatureFlagFilter;

import grpc.connector.ChannelFactory;
import grpc.connector.ClientCredentials;
import grpc.connector.CredentialsFactory;

import io.grpc.BindableService;
import io.grpc.ManagedChannel;
import io.grpc.Server;

import java.io.Closeable;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CashGuard Cash Changer Connector. A bridge between CashGuard's native API and gRPC endpoints.
 */
public class Application {

  /**
   * Entry point. Under normal running start() does not return, because it ends by blocking the
   * main thread.
   */
  public static void main(String[] args) throws Exception {
    new Application().start();
  }

  /**
   * lookupClass() resolves to Application, so the logger is named after this class without
   * repeating the class literal.
   */
  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  /**
   * The order of steps matters. No LOG call happens before configureLogging, so every startup log
   * line already has the filter and the device labels. Recovery runs only after the server is
   * started and every service it is given exists.
   */
  private void start() throws InterruptedException {
    // Taken in epoch milliseconds and later subtracted from Instant.now().toEpochMilli(), which
    // uses the same epoch base; for example 1000 and 3500 give a logged startup time of 2500ms.
    long t0 = System.currentTimeMillis();
    String target = "peripheral-device.example";
    String DEVICE_TYPE = "CashGuard";
    var channelFactory = ChannelFactory.create();
    // This channel is used only by CashChangerStreamAdapter, and the shutdown hook closes it
    // through channel::shutdownNow.
    ManagedChannel channel = channelFactory.newChannel(target);
    // The credentials supply the tenant, country, business unit and workstation ids. They feed the
    // log labels, the device identity, InitializeService, the stream adapter and the notifications
    // stream.
    var clientCredentials = CredentialsFactory.create().getCredentials();

    configureLogging(clientCredentials);

    // The Source carries the fixed device type "CashGuard" next to the credential ids. In this
    // method the resulting identity is consumed only by ListenerService.
    DeviceIdentity deviceIdentity =
        new CashChangerIdentity(
            TenantId.of(clientCredentials.tenantId()),
            Common.Source.newBuilder()
                .setCountryCode(clientCredentials.countryCode())
                .setBusinessUnitId(clientCredentials.businessUnitId())
                .setWorkstationId(clientCredentials.workstationId())
                .setDeviceType(DEVICE_TYPE)
                .build());

    // Built once and shared by the publishing service, the notifications stream and the stream
    // adapter, so all three translate messages with the same mappings.
    var mapperRegistry = createMapperRegistry();

    // The raw SDK is passed only to the state machine. Every service below talks to cashguardSdk,
    // the machine's interface, instead.
    final ICGCashChangerService sdk = CGCashChangerServiceFactory.getInstance();

    // Initialize state machine
    var stateMachine = new CashChangerStateMachine(sdk);

    // get state machine interface
    var cashguardSdk = stateMachine.getService();

    // Initialize services
    RecoveryService recoveryService = new RecoveryService("cashguard-recovery.json");
    // This is the single shared state store. Building a second registry anywhere would split the
    // device state between ports. Its RecoveryService is the same instance that runs recovery at
    // the end of start.
    CashGuardStateRegistry stateRegistry =
        new CashGuardStateRegistry(new ConcurrentHashMap<>(), recoveryService);

    LOG.debug("Setting up gRPC services...");

    // The same repository instance goes to ListenerService and to NotificationPublishingService,
    // so both work on one in-memory store.
    var notificationsPort = new NotificationsInMemoryRepository();

    var translationService = new TranslationServiceImpl();

    // The exchange and regret flows each have two layers: a service that calls the SDK interface,
    // and a port that wraps it together with the registry and translations. Only the exchange port
    // also gets the state machine itself.
    var exchangeService = new ExchangeService(cashguardSdk, stateRegistry, translationService);
    var exchangePort =
        new CashGuardExchangeService(
            stateRegistry, exchangeService, stateMachine, translationService);

    var regretService = new RegretService(cashguardSdk, stateRegistry, translationService);
    var regretPort = new CashGuardRegretService(stateRegistry, regretService, translationService);

    // The exchange and regret ports are reachable only through the local gRPC server, not through
    // the stream adapter.
    var services =
        configureGrpcServices(
            mapperRegistry,
            notificationsPort,
            exchangePort,
            regretPort,
            clientCredentials,
            stateRegistry);

    // ListenerService has to exist before LoginService, which receives it.
    var listenerService =
        new ListenerService(cashguardSdk, stateRegistry, notificationsPort, deviceIdentity, translationService);
    // This one InitializeService instance is shared by LoginService and by recovery, so both use
    // the same credentials.
    var initializeService = new InitializeService(cashguardSdk, clientCredentials);
    var loginService =
        new LoginService(
            cashguardSdk, listenerService, initializeService, stateRegistry, translationService);
    var enablePayInService = new EnablePayInService(cashguardSdk, stateRegistry, translationService);
    var manageCashService = new ManageCashService(cashguardSdk, stateRegistry, translationService);

    // The session, state and payment ports each wrap exactly one SDK-facing service, plus the
    // shared registry and translations.
    var sessionsPort = new CashGuardSessionService(stateRegistry, loginService, translationService);
    var statePort = new CashGuardStateService(stateRegistry, enablePayInService, translationService);
    var paymentsPort =
        new CashGuardPaymentService(stateRegistry, manageCashService, translationService);

    // This tenant-id interceptor is given only to the stream adapter. The local server adds its
    // own token and exception interceptors in GrpcServer.
    var interceptor = new GrpcTenantIdInterceptor();
    var cashChangerStreamAdapter =
        new CashChangerStreamAdapter(
            channel, clientCredentials, mapperRegistry, interceptor, sessionsPort, statePort, paymentsPort);

    // GrpcServer.start reads the port from the PORT preference, which defaults to 9000. It wraps
    // each service with the token and exception interceptors, and runs calls on a virtual-thread
    // executor. If the server fails to start, an exception ends start() here, before recovery.
    var server = configureGrpcServer(services);
    // initialize binds recovery to the state machine and registry, and the object it returns then
    // runs recover with the initialize and listener services.
    recoveryService
        .initialize(stateMachine, stateRegistry)
        .recover(initializeService, listenerService);

    LOG.info("Application started in {}ms", Instant.now().toEpochMilli() - t0);

    // Add a shutdown hook to close the server gracefully
    var runtime = Runtime.getRuntime();

    // The hook receives three closeable resources: the stream adapter, the server wrapped so it
    // fits the same shape, and the channel's shutdownNow as a method reference.
    var hook =
        ShutdownHook.shutdownHook(
            cashChangerStreamAdapter, new CloseableServer(server), channel::shutdownNow);
    // Shutdown hooks run when the JVM exits, for example on a normal exit or a termination signal.
    // This is how the blocked main thread's resources get released.
    runtime.addShutdownHook(hook);
    TestRunner.runIfEnabled();
    // block until terminated
    Thread.currentThread().join();
    server.awaitTermination();
  }

  /**
   * Configure gRPC services.
   *
   * @param mapperRegistry the mapper registry for type mapping
   * @param notificationsPort for notifications
   * @param exchangePort for exchanges
   * @param regretPort for regret
   * @param clientCredentials the client credentials
   * @param stateRegistry the state registry
   * @return the list of configured bindable services
   */
  private List<BindableService> configureGrpcServices(
      ProtobufMapperRegistry mapperRegistry,
      NotificationsInMemoryRepository notificationsPort,
      CashGuardExchangeService exchangePort,
      CashGuardRegretService regretPort,
      ClientCredentials clientCredentials,
      CashGuardStateRegistry stateRegistry) {
    // The publishing service combines the notification repository, the mappers and the state
    // registry, and is consumed only by the notifications stream.
    var notificationPublishingService =
        new NotificationPublishingService(notificationsPort, mapperRegistry, stateRegistry);
    // The notifications stream also gets the exchange and regret ports and the credentials, so one
    // gRPC service carries notifications, exchanges and regrets.
    var notificationsStream =
        new CashChangerNotificationsStream(
            notificationPublishingService, mapperRegistry, exchangePort, regretPort, clientCredentials);

    // The list is immutable and has one element. GrpcServer registers each entry with the same
    // interceptors.
    return List.of(notificationsStream);
  }

  /**
   * Configure logging for the application.
   *
   * @param clientCredentials the client credentials for setting up labels
   */
  private void configureLogging(ClientCredentials clientCredentials) {
    // Create the filter for log level feature control
    var logFilter = new LogbackFeatureFlagFilter(new LogLevelFeatureFlag());
    // The feature-flag filter lets LogLevelFeatureFlag decide which log levels pass, without a
    // change to the logback configuration.
    List<LogbackFeatureFlagFilter> filters = List.of(logFilter);
    // Every log entry is enriched with the business unit, workstation and tenant ids taken from
    // the credentials.
    List<LogEntryEnhancer> enhancers =
        List.of(
            new DeviceIdentityEnhancer(
                clientCredentials.businessUnitId(),
                clientCredentials.workstationId(),
                clientCredentials.tenantId()));

    // The filters and enhancers are applied to logging here, which is why this call must precede
    // any other application logging.
    LogConfigurer.configure(filters, enhancers);
    // start background log watcher
    DllLogInterceptor.startMonitoring();
    LOG.info("Log monitoring started in background...");

    // getImplementationVersion reads Implementation-Version from the jar manifest. It returns null
    // when that is unknown, for example when running from unpacked classes, and then "null" is
    // logged.
    String version = Application.class.getPackage().getImplementationVersion();
    LOG.info("Current application version for CashGuard connector {}", version);
  }

  /**
   * Configure and build the gRPC server.
   *
   * @param services the list of gRPC services to register
   * @return the configured server
   */
  private Server configureGrpcServer(List<BindableService> services) {
    LOG.debug("Registering {} gRPC services...", services.size());
    // The generator form of toArray produces a correctly typed BindableService[] for the varargs
    // start method.
    return GrpcServer.start(services.toArray(BindableService[]::new));
  }

  /**
   * Create and configure the protobuf mapper registry.
   *
   * @return the configured mapper registry
   */
  private ProtobufMapperRegistry createMapperRegistry() {
    // Each registerMapper call pairs a domain class with its protobuf counterpart and the mapper
    // that converts between them, and returns the registry, so the calls chain. Any new message
    // type the ports exchange needs its own entry here. The pairs do not always share names:
    // AttemptToPayInResponse maps to AcceptPaidInResponse, and enable and disable pay-in map to
    // EnablePayInEvent and DisablePayInEvent and their EventResponse types.
    return new ProtobufMapperRegistry()
        .registerMapper(AttemptToLogin.class, LoginRequest.class, new LoginRequestMapper())
        .registerMapper(
            AttemptToLoginResponse.class, LoginResponse.class, new LoginResponseMapper())
        .registerMapper(AttemptToLogout.class, LogoutRequest.class, new LogoutRequestMapper())
        .registerMapper(
            AttemptToLogoutResponse.class, LogoutResponse.class, new LogoutResponseMapper())
        .registerMapper(AttemptToPayOut.class, PayOutRequest.class, new PayOutRequestMapper())
        .registerMapper(
            AttemptToPayOutResponse.class, PayOutResponse.class, new PayOutResponseMapper())
        .registerMapper(
            AttemptToAcceptPaidIn.class, AcceptPaidInRequest.class, new AcceptPaidInRequestMapper())
        .registerMapper(
            AttemptToPayInResponse.class,
            AcceptPaidInResponse.class,
            new AcceptPaidInResponseMapper())
        .registerMapper(
            AttemptToEnablePayIn.class, EnablePayInEvent.class, new EnablePayInRequestMapper())
        .registerMapper(
            AttemptToEnablePayInResponse.class,
            EnablePayInEventResponse.class,
            new EnablePayInResponseMapper())
        .registerMapper(
            AttemptToDisablePayIn.class, DisablePayInEvent.class, new DisablePayInRequestMapper())
        .registerMapper(
            AttemptToDisablePayInResponse.class,
            DisablePayInEventResponse.class,
            new DisablePayInResponseMapper())
        .registerMapper(AttemptToRegret.class, RegretRequest.class, new RegretRequestMapper())
        .registerMapper(
            AttemptToRegretResponse.class, RegretResponse.class, new RegretResponseMapper())
        // Mappers for notifications/events (Domain -> Protobuf)
        .registerMapper(
            AmountUpdateNotification.class,
            AmountUpdateEvent.class,
            new AmountUpdateNotificationMapper())
        .registerMapper(
            CashLevelWarningNotification.class,
            CashLevelWarningEvent.class,
            new CashLevelWarningNotificationMapper())
        .registerMapper(ErrorNotification.class, ErrorEvent.class, new ErrorNotificationMapper())
        // Exchange mappers (Request/Response)
        .registerMapper(AttemptToExchange.class, ExchangeRequest.class, new ExchangeRequestMapper())
        .registerMapper(
            AttemptToExchangeResponse.class, ExchangeResponse.class, new ExchangeResponseMapper())
        // Cancel Exchange mappers
        .registerMapper(
            AttemptToCancelExchange.class,
            CancelExchangeRequest.class,
            new CancelExchangeRequestMapper())
        .registerMapper(
            AttemptToCancelExchangeResponse.class,
            CancelExchangeResponse.class,
            new CancelExchangeResponseMapper());
  }

  /** Small Closeable wrapper for a gRPC server to allow use in the shutdown hook. */
  static class CloseableServer implements Closeable {

    /**
     * This is the server started in start(), stored so that close() can reach it.
     */
    private final Server server;

    public CloseableServer(Server server) {
      this.server = server;
    }

    @Override
    public void close() throws IOException {
      // gRPC's shutdown stops accepting new calls, lets calls already running finish, and returns
      // without waiting for them.
      server.shutdown();
    }
  }
}

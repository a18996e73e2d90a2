/*
 * Runs a gRPC streaming client for a cash changer: once the stream is up it announces this
 * workstation with a connect request, then answers each incoming message on the same connection.
 * The constructor builds the stub and hands GrpcConnection two callbacks, onConnected and
 * onMessage. onMessage binds the message's correlation id as a scoped value and picks a handler by
 * payload case. Each handler maps the protobuf request to a domain attempt, sets log labels and
 * scoped values from the request source, calls one of the session, state or payments ports, and
 * maps the result back. sendResponse then stamps the scoped correlation id on the reply before
 * sending it.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.in.grpc;

import static com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.in.grpc.ScopedValueHelper.setLabelsFromSource;
import static com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.in.grpc.ScopedValueHelper.setScopeFromSource;
import static com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId.SCOPED_CORRELATION_ID;
import static com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId.getScopedValue;

import com.google.protobuf.GeneratedMessage;
import com.alvebex.device.protobuf.cashchanger.v1.AcceptPaidInRequest;
import com.alvebex.device.protobuf.cashchanger.v1.AcceptPaidInResponse;
import com.alvebex.device.protobuf.cashchanger.v1.ConnectRequest;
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
import com.alvebex.device.protobuf.cashchanger.v1.StreamingMessageServiceGrpc;
import com.alvebex.device.protobuf.cashchanger.v1.ToClientMessage;
import com.alvebex.device.protobuf.cashchanger.v1.ToServerMessage;
import com.alvebex.device.protobuf.cashchanger.v1.common.Common;
import com.alvebex.logging.LogLabels;
import com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper.ProtobufMapperRegistry;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.CorrelationId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.SessionId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.TenantId;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToAcceptPaidIn;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToDisablePayIn;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToEnablePayIn;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToLogin;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToLogout;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.requests.AttemptToPayOut;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToDisablePayInResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToEnablePayInResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToLoginResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToLogoutResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToPayInResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.responses.AttemptToPayOutResponse;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.exceptions.UnknownMessageTypeException;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.port.in.ForManagingCashChangerPayments;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.port.in.ForManagingCashChangerSessions;
import com.alvebex.peripheral.cashchanger.cashguard.v1.application.port.in.ForManagingCashChangerState;

import grpc.connector.ClientCredentials;
import grpc.connector.GrpcConnection;

import io.grpc.ClientInterceptor;
import io.grpc.ManagedChannel;

import java.io.Closeable;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter for cash changer communication.
 * <p>
 * This adapter:
 * 1. Receives commands from the cash changer device
 * 2. Maps protobuf messages to domain objects
 * 3. Invokes the appropriate domain use cases
 * 4. Maps domain responses back to protobuf
 * 5. Sends responses back to the device
 */
public class CashChangerStreamAdapter implements Closeable {

    /**
     * The logger is resolved through a method-handle lookup, so it always takes this class's name.
     */
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * The single stream wrapper shared by every handler: incoming ToClientMessage values arrive
     * through onMessage, and all outgoing ToServerMessage values, including the connect request,
     * go through its send method.
     */
    private final GrpcConnection<ToClientMessage, ToServerMessage> connection;
    /**
     * Supplies the call credentials for the stub, the source fields for the connect request, and
     * the tenant id that every handler uses in place of any tenant value carried in the message.
     */
    private final ClientCredentials credentials;
    private final ProtobufMapperRegistry mappers;
    private final ForManagingCashChangerSessions sessionsPort;
    private final ForManagingCashChangerState statePort;
    private final ForManagingCashChangerPayments paymentsPort;

    /**
     * Assigns the ports, mappers and credentials before creating the connection, because the
     * callbacks passed to it read those fields.
     */
    public CashChangerStreamAdapter(
        ManagedChannel channel,
        ClientCredentials credentials,
        ProtobufMapperRegistry mappers,
        ClientInterceptor interceptor,
        ForManagingCashChangerSessions sessionsPort,
        ForManagingCashChangerState statePort,
        ForManagingCashChangerPayments paymentsPort
    ) {
        this.credentials = credentials;
        this.mappers = mappers;
        this.sessionsPort = sessionsPort;
        this.statePort = statePort;
        this.paymentsPort = paymentsPort;

        // The interceptor and per-call credentials apply to every call on this stub.
        // withWaitForReady makes a call wait for the channel to become ready instead of failing at
        // once while the channel is not yet connected.
        var streamingStub = StreamingMessageServiceGrpc.newStub(channel)
            .withInterceptors(interceptor)
            .withCallCredentials(credentials.callCredentials())
            .withWaitForReady();

        LOG.debug("Initializing gRPC client");
        // The method reference streamingStub::stream lets the connection open the bidirectional
        // stream itself. onConnected and onMessage are the hooks it calls once that stream is open
        // and for each incoming message.
        connection = new GrpcConnection<>(
                "cashguard",
                channel,
                streamingStub::stream,
                this::onConnected,
                this::onMessage
        );
    }

    /**
     * Sends the first message on a new stream, identifying this workstation; nothing is read from
     * the server here.
     */
    private void onConnected() {
        // The country, business unit and workstation come from the credentials; the device type is
        // fixed, so every connect request from this adapter reports the same type.
        var source = Common.Source.newBuilder()
                .setCountryCode(credentials.countryCode())
                .setBusinessUnitId(credentials.businessUnitId())
                .setWorkstationId(credentials.workstationId())
                .setDeviceType("CashGuard")
                .build();
        // The connect request answers no incoming message and so has no correlation id to echo; it
        // gets a fresh random UUID instead. It is sent directly rather than through sendResponse,
        // which would need a scoped correlation id that is not bound at this point.
        connection.send(ToServerMessage.newBuilder()
            .setConnectRequest(ConnectRequest.newBuilder()
                .setSource(source))
            .setCorrelationId(UUID.randomUUID().toString())
            .build()
        );
        LOG.info("Connected as {}/{}/{}/{}/{}",
                credentials.tenantId(),
                source.getCountryCode(),
                source.getBusinessUnitId(),
                source.getWorkstationId(),
                source.getDeviceType());
    }

    /**
     * Handles an incoming protobuf message from the cash changer device.
     * <p>
     * This method:
     * 1. Sets the correlation ID context
     * 2. Determines the message type
     * 3. Delegates to the appropriate handler
     */
    private void onMessage(ToClientMessage toClientMessage) {
        // The binding lasts only while run executes, so each message is handled under its own
        // envelope correlation id and nothing carries over to the next message. The handlers later
        // pass the inner request's own correlation id to setScopeFromSource.
        ScopedValue.where(
                SCOPED_CORRELATION_ID,
                CorrelationId.of(toClientMessage.getCorrelationId())
        ).run(() -> {
            switch (toClientMessage.getPayloadCase()) {
                case LOGIN_REQUEST -> login(toClientMessage.getLoginRequest());
                case LOGOUT_REQUEST -> logout(toClientMessage.getLogoutRequest());
                case ENABLE_PAY_IN_EVENT -> enablePayIn(toClientMessage.getEnablePayInEvent());
                case DISABLE_PAY_IN_EVENT -> disablePayIn(toClientMessage.getDisablePayInEvent());
                case ACCEPT_PAID_IN_REQUEST -> acceptPaidIn(toClientMessage.getAcceptPaidInRequest());
                case PAY_OUT_REQUEST -> payOut(toClientMessage.getPayOutRequest());
                // Covers PAYLOAD_NOT_SET and any payload case not listed above. The exception is
                // thrown inside run, so it propagates out of onMessage to the connection that
                // invoked it, and no reply is sent.
                default -> throw new UnknownMessageTypeException(toClientMessage.getPayloadCase().name());
            }
        });
    }

    /**
     * Mapping to the domain attempt happens before the labels are opened, so a mapping failure
     * propagates without labels being set.
     */
    private void login(LoginRequest loginRequest) {
        Common.Source source = loginRequest.getSource();
        var attempt = mappers.toDomain(loginRequest, AttemptToLogin.class);

        // try-with-resources closes the labels only after the scoped run below has returned, so
        // the logs from the port call and from sendResponse carry them.
        try (var labels = LogLabels.labels()) {
            CorrelationId correlationId = CorrelationId.of(loginRequest.getCorrelationId());
            TenantId tenantId = TenantId.of(credentials.tenantId());
            // The session id comes from the request, while the tenant comes from the connection's
            // credentials.
            SessionId sessionId = SessionId.of(loginRequest.getSessionId());

            setLabelsFromSource(labels, tenantId, sessionId, source);
            // The port call and sendResponse both run inside this scope, so the correlation id
            // that sendResponse reads comes from the scoped values in effect here.
            setScopeFromSource(correlationId, tenantId, sessionId, source).run(
                () -> {
                    logIncomingEvent(loginRequest);
                    // Any exception from the port or the mapper leaves run before sendResponse is
                    // reached, so no reply is sent for that request.
                    AttemptToLoginResponse attemptToLoginResponse = sessionsPort.login(attempt);
                    LoginResponse loginResponse = mappers.fromModel(attemptToLoginResponse, LoginResponse.class);
                    sendResponse(ToServerMessage.newBuilder().setLoginResponse(loginResponse));
                }
            );
        }
    }

    /**
     * Follows the same steps as login but routes the attempt to the sessions port's logout.
     */
    private void logout(LogoutRequest logoutRequest) {
        Common.Source source = logoutRequest.getSource();
        AttemptToLogout attempt = mappers.toDomain(logoutRequest, AttemptToLogout.class);

        try (var labels = LogLabels.labels()) {
            CorrelationId correlationId = CorrelationId.of(logoutRequest.getCorrelationId());
            TenantId tenantId = TenantId.of(credentials.tenantId());
            SessionId sessionId = SessionId.of(logoutRequest.getSessionId());

            setLabelsFromSource(labels, tenantId, sessionId, source);
            setScopeFromSource(correlationId, tenantId, sessionId, source).run(
                () -> {
                    logIncomingEvent(logoutRequest);
                    AttemptToLogoutResponse attemptToLogoutResponse = sessionsPort.logout(attempt);
                    LogoutResponse logoutResponse = mappers.fromModel(attemptToLogoutResponse, LogoutResponse.class);
                    sendResponse(ToServerMessage.newBuilder().setLogoutResponse(logoutResponse));
                }
            );
        }
    }

    /**
     * Follows the same steps as login but routes the attempt to the state port. The request
     * arrives as an event, yet it still gets a mapped response sent back.
     */
    private void enablePayIn(EnablePayInEvent event) {
        var source = event.getSource();
        var attemptToEnablePayIn = mappers.toDomain(event, AttemptToEnablePayIn.class);

        try (var labels = LogLabels.labels()) {
            CorrelationId correlationId = CorrelationId.of(event.getCorrelationId());
            TenantId tenantId = TenantId.of(credentials.tenantId());
            SessionId sessionId = SessionId.of(event.getSessionId());

            setLabelsFromSource(labels, tenantId, sessionId, source);
            setScopeFromSource(correlationId, tenantId, sessionId, source).run(
                () -> {
                    logIncomingEvent(event);
                    AttemptToEnablePayInResponse attemptToEnablePayInResponse = statePort.enablePayIn(attemptToEnablePayIn);
                    var enablePayInEventResponse = mappers.fromModel(attemptToEnablePayInResponse, EnablePayInEventResponse.class);
                    sendResponse(ToServerMessage.newBuilder().setEnablePayInEventResponse(enablePayInEventResponse));
                }
            );
        }
    }

    /**
     * Mirrors enablePayIn and calls the state port's disablePayIn.
     */
    private void disablePayIn(DisablePayInEvent event) {
        var source = event.getSource();
        var disablePayIn = mappers.toDomain(event, AttemptToDisablePayIn.class);

        try (var labels = LogLabels.labels()) {
            CorrelationId correlationId = CorrelationId.of(event.getCorrelationId());
            TenantId tenantId = TenantId.of(credentials.tenantId());
            var sessionId = SessionId.of(event.getSessionId());

            setLabelsFromSource(labels, tenantId, sessionId, source);
            setScopeFromSource(correlationId, tenantId, sessionId, source).run(
                () -> {
                    logIncomingEvent(event);
                    AttemptToDisablePayInResponse attemptToDisablePayInResponse = statePort.disablePayIn(disablePayIn);
                    var disablePayInEventResponse = mappers.fromModel(attemptToDisablePayInResponse, DisablePayInEventResponse.class);
                    sendResponse(ToServerMessage.newBuilder().setDisablePayInEventResponse(disablePayInEventResponse));
                }
            );
        }
    }

    /**
     * Same steps as login, routed to the payments port.
     */
    private void acceptPaidIn(AcceptPaidInRequest request) {
        Common.Source source = request.getSource();
        var acceptPaidIn = mappers.toDomain(request, AttemptToAcceptPaidIn.class);

        try (var labels = LogLabels.labels()) {
            CorrelationId correlationId = CorrelationId.of(request.getCorrelationId());
            TenantId tenantId = TenantId.of(credentials.tenantId());
            SessionId sessionId = SessionId.of(request.getSessionId());

            setLabelsFromSource(labels, tenantId, sessionId, source);
            setScopeFromSource(correlationId, tenantId, sessionId, source).run(
                () -> {
                    logIncomingEvent(request);
                    // The payments port returns its pay-in result type, which is mapped here to
                    // the accept-paid-in protobuf response.
                    AttemptToPayInResponse attemptToAcceptPaidInResponse = paymentsPort.acceptPaidIn(acceptPaidIn);
                    AcceptPaidInResponse acceptPaidInResponse = mappers.fromModel(attemptToAcceptPaidInResponse, AcceptPaidInResponse.class);
                    sendResponse(ToServerMessage.newBuilder().setAcceptPaidInResponse(acceptPaidInResponse));
                }
            );
        }
    }

    /**
     * Follows the same steps as login and calls the payments port's payout, then sends the reply
     * as a pay-out response.
     */
    private void payOut(PayOutRequest request) {
        Common.Source source = request.getSource();
        var payOut = mappers.toDomain(request, AttemptToPayOut.class);

        try (var labels = LogLabels.labels()) {
            CorrelationId correlationId = CorrelationId.of(request.getCorrelationId());
            TenantId tenantId = TenantId.of(credentials.tenantId());
            SessionId sessionId = SessionId.of(request.getSessionId());

            setLabelsFromSource(labels, tenantId, sessionId, source);
            setScopeFromSource(correlationId, tenantId, sessionId, source).run(
                () -> {
                    logIncomingEvent(request);
                    AttemptToPayOutResponse attemptToPayOutResponse = paymentsPort.payout(payOut);
                    PayOutResponse payOutResponse = mappers.fromModel(attemptToPayOutResponse, PayOutResponse.class);
                    sendResponse(ToServerMessage.newBuilder().setPayOutResponse(payOutResponse));
                }
            );
        }
    }

    /**
     * The builder arrives without a correlation id. The id is read from the scoped context
     * instead, so this must be called inside the scope set up by onMessage and the handler; that
     * way the reply echoes the id of the request being handled.
     */
    private void sendResponse(ToServerMessage.Builder builder) {
        var response = builder.setCorrelationId(getScopedValue().value()).build();
        connection.send(response);
    }

    /**
     * Closes the underlying connection; the channel is passed into that connection and not closed
     * separately here.
     */
    @Override
    public void close() throws IOException {
        LOG.info("Close gRPC cashchanger device connection");
        connection.close();
    }

    /**
     * GeneratedMessage is accepted so that one helper serves every request type. The debug line
     * prints the whole message through its toString, including all of its fields.
     */
    private void logIncomingEvent(GeneratedMessage event) {
        LOG.debug("Event received: {}", event);
    }
}

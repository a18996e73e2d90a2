/*
 * Carries a switch flip from the emulator page into the emulator: the body is read, parsed as a
 * boolean and passed to the consumer before the empty reply is sent.
 */
package com.alvebex.peripheral.javapos.emulator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Takes a state switch from the emulator page: the request body reads true or false, and the value
 * is handed to the consumer. Answers 204.
 */
class UpdateStateHandler implements HttpHandler {
  private final Consumer<Boolean> stateConsumer;

  UpdateStateHandler(Consumer<Boolean> stateConsumer) {
    this.stateConsumer = stateConsumer;
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    // Try-with-resources closes the exchange even when the consumer throws.
    try (exchange) {
      var body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      // parseBoolean is true only for "true" in any case; an empty or garbled body counts as
      // false.
      stateConsumer.accept(Boolean.parseBoolean(body.trim()));
      // -1 declares that no response body follows.
      exchange.sendResponseHeaders(HtmlHandler.SUCCESS_NO_CONTENT, -1);
    }
  }
}

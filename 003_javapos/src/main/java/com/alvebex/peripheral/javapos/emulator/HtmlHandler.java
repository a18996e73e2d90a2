/*
 * Base for HTTP handlers that answer with HTML; send writes a 200 response with an exact length
 * header and then closes the exchange, so nothing can be written afterwards.
 */
package com.alvebex.peripheral.javapos.emulator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

abstract class HtmlHandler implements HttpHandler {
  public static final int SUCCESS_OK = 200;

  public static final int SUCCESS_NO_CONTENT = 204;

  protected void send(HttpExchange exchange, byte[] htmlContent) throws IOException {
    exchange.getResponseHeaders().set("content-type", "text/html; utf-8");
    exchange.sendResponseHeaders(SUCCESS_OK, htmlContent.length);
    exchange.getResponseBody().write(htmlContent);
    exchange.close();
  }
}

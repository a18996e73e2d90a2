/*
 * Emulates a receipt printer by turning print calls into HTML fragments and queuing them as paper
 * output that the browser page long-polls. Connection and cover state are plain flags that the
 * page sets and callers read. Bitmaps are read from disk and handed to the HTML converter for use
 * in later output.
 */
package com.alvebex.peripheral.javapos.emulator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpPrinter implements Emulator.Printer {
  private static final Logger LOG = LoggerFactory.getLogger(HttpPrinter.class);

  /**
   * Holds at most 1000 fragments; each fragment is consumed by one paper request.
   */
  private final BlockingQueue<String> paper = new ArrayBlockingQueue<>(1000);
  private final AtomicBoolean connected = new AtomicBoolean(true);
  private final AtomicBoolean coverOpen = new AtomicBoolean(false);
  private final PrinterHtmlOutput htmlOutput = new PrinterHtmlOutput();
  private final long pollTimeoutSeconds;

  HttpPrinter(HttpServer httpServer, long pollTimeoutSeconds) {
    this.pollTimeoutSeconds = pollTimeoutSeconds;
    httpServer.createContext("/emulator/printer/paper", new PaperHandler());
    httpServer.createContext(
        "/emulator/printer/connected", new UpdateStateHandler(connected::set));
    httpServer.createContext("/emulator/printer/cover-open", new UpdateStateHandler(coverOpen::set));
  }

  private void writeToPaper(String output) {
    // Loops because another writer can refill the freed slot before the retry.
    while (!paper.offer(output)) {
      // queue full: drop the oldest output to make room
      paper.poll();
    }
  }

  @Override
  public void print(String jposFormattedString) {
    writeToPaper(htmlOutput.toHtml(jposFormattedString));
  }

  @Override
  public void printBarcode(String data, int symbology, int width, int height) {
    writeToPaper(htmlOutput.generateBarcode(data, symbology, width, height));
  }

  @Override
  public void setBitmap(int index, Path fileName) {
    try {
      LOG.info("Set bitmap index [{}] from file [{}]", index, fileName);
      var name = fileName.getFileName().toString();
      // Takes the text after the last dot, lowercased below: LOGO.PNG gives png, and a name
      // without a dot gives the whole name because lastIndexOf returns -1.
      var extension = name.substring(name.lastIndexOf(".") + 1);
      htmlOutput.cacheBitmap(index, Files.readAllBytes(fileName), extension.toLowerCase());
    } catch (IOException e) {
      throw new UncheckedIOException("Failed to read image: " + fileName, e);
    }
  }

  @Override
  public void cutPaper(int percentage) {
    // The percentage is ignored; a cut shows as a horizontal rule in the output.
    writeToPaper("<hr>");
  }

  @Override
  public boolean isCoverOpen() {
    return coverOpen.get();
  }

  @Override
  public boolean isPrinterConnected() {
    return connected.get();
  }

  private class PaperHandler extends HtmlHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
      var content = getContent();
      // Blank covers timeout, interrupt and whitespace-only output, and all of these are answered
      // with 204.
      if (content.isBlank()) {
        exchange.sendResponseHeaders(SUCCESS_NO_CONTENT, -1);
        exchange.close();
      } else {
        send(exchange, content.getBytes(StandardCharsets.UTF_8));
      }
    }

    private String getContent() {
      List<String> content = new ArrayList<>();
      try {
        // Waits up to pollTimeoutSeconds only for the first fragment, then drains whatever else is
        // queued without waiting; for example, fragments A and <hr> give A, a newline, then <hr>.
        var line = paper.poll(pollTimeoutSeconds, TimeUnit.SECONDS);
        if (line != null) {
          content.add(line);
          paper.drainTo(content);
        }
        return String.join("\n", content);
      } catch (InterruptedException e) {
        // Keeps the interrupt flag set; the empty result makes handle answer 204.
        Thread.currentThread().interrupt();
        return "";
      }
    }
  }
}

package com.alvebex.peripheral.javapos.emulator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.function.Consumer;

import jpos.CashDrawerConst;
import jpos.events.StatusUpdateEvent;

/**
 * Both factories share one EmulatorServer. The first call starts the HTTP server and later calls
 * reuse it. An IOException, for example when the port is taken, is rethrown unchecked.
 */
public interface Emulator {

  static Printer printer() {
    try {
      return EmulatorServer.INSTANCE.init().getPrinter();
    } catch (IOException e) {
      throw new UncheckedIOException("Could not create printer emulator", e);
    }
  }

  static CashDrawer cashDrawer() {
    try {
      return EmulatorServer.INSTANCE.init().getCashDrawer();
    } catch (IOException e) {
      throw new UncheckedIOException("Could not create cash drawer emulator", e);
    }
  }

  interface Printer {
    boolean isPrinterConnected();

    void print(String msg);

    void printBarcode(String msg, int height, int width, int textPos);

    void setBitmap(int bitmapNumber, Path image);

    boolean isCoverOpen();

    void cutPaper(int percentage);
  }

  interface CashDrawer {
    boolean isCashDrawerConnected();

    void openDrawer();

    /**
     * Tells if the cash drawers is open.
     *
     * @return true if open, otherwise false.
     */
    boolean getDrawerOpened();

    /**
     * Sets the status update handler.
     *
     * @param handler the status update handler
     */
    void setStatusHandler(Consumer<CashDrawerState> handler);

    /**
     * Each state carries the raw status code passed unchanged to StatusUpdateEvent: UNKNOWN -1,
     * OPENED and CLOSED the JavaPOS drawer status codes.
     */
    enum CashDrawerState {
      /** Cash Drawer Status changed to unknown state. */
      UNKNOWN(-1),
      /** Cash Drawer Status changed to open. */
      OPENED(CashDrawerConst.CASH_SUE_DRAWEROPEN),
      /** Cash Drawer Status changed to close. */
      CLOSED(CashDrawerConst.CASH_SUE_DRAWERCLOSED);

      private final int status;

      CashDrawerState(int status) {
        this.status = status;
      }

      /**
       * Convert state to jpos {@link StatusUpdateEvent}.
       *
       * @param source The object which generated the StatusUpdateEvent(e.g. jpos service).
       * @return A StatusUpdateEvent
       */
      public StatusUpdateEvent toEvent(Object source) {
        return new StatusUpdateEvent(source, status);
      }
    }
  }
}

package com.alvebex.peripheral.javapos.emulator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.function.Consumer;

import jpos.CashDrawerConst;
import jpos.events.StatusUpdateEvent;

/**
 * Use this class to access the HTTP based emulator. A browser can be opened on the URL
 * <code>http://localhost:&lt;port&gt;/emulator</code>. The default port is <code>9999</code>.
 *
 * <p>The HTTP server is shared by all emulated devices and starts lazily after any one of them is
 * accessed for the first time.
 */
public interface Emulator {

  /**
   * Access the emulated printer.
   *
   * @return the printer emulator
   * @throws UncheckedIOException if server initialization fails
   */
  static Printer printer() {
    try {
      // init starts the shared server on the first call only. Later calls return the same server
      // and the same device objects, so all callers share one printer.
      return EmulatorServer.INSTANCE.init().getPrinter();
    } catch (IOException e) {
      // init throws IOException, for example when the port is already bound. It is wrapped as
      // unchecked so the static accessors need no throws clause.
      throw new UncheckedIOException("Could not create printer emulator", e);
    }
  }

  /**
   * Access the emulated cash drawer.
   *
   * @return the cash drawer emulator
   * @throws UncheckedIOException if server initialization fails
   */
  static CashDrawer cashDrawer() {
    try {
      return EmulatorServer.INSTANCE.init().getCashDrawer();
    } catch (IOException e) {
      throw new UncheckedIOException("Could not create cash drawer emulator", e);
    }
  }

  /**
   * Access the emulated conveyor belt.
   *
   * @return the conveyor belt emulator
   * @throws UncheckedIOException if server initialization fails
   */
  static ConveyorBelt conveyorBelt() {
    try {
      // Whichever accessor runs first starts the server for all three devices.
      return EmulatorServer.INSTANCE.init().getConveyorBelt();
    } catch (IOException e) {
      throw new UncheckedIOException("Could not create conveyor belt emulator", e);
    }
  }

  /**
   * An emulated printer device.
   *
   * <p>All methods can be called from any thread.
   */
  interface Printer {
    /**
     * Query whether the emulated printer is connected.
     *
     * @return true if the device claims to be connected, false otherwise
     */
    boolean isPrinterConnected();

    /**
     * Receive print output as JposFormatted text data. The exact output printed to the emulated
     * receipt paper is implementation defined and may not equal <code>jposFormattedString</code>.
     *
     * @param jposFormattedString a JavaPOS formatted string
     */
    void print(String jposFormattedString);

    /**
     * Receive print output for a barcode.
     *
     * @param data the barcode data
     * @param symbology the barcode symbology
     * @param width the barcode width
     * @param height the barcode height
     * @see jpos.POSPrinterConst
     */
    void printBarcode(String data, int symbology, int width, int height);

    /**
     * Transmit the contents of an image file to the emulated printer which will use it to draw
     * bitmaps in later print jobs.
     *
     * @param index the index by which the bitmap can be referenced in printed output
     * @param fileName the image file on disk
     */
    void setBitmap(int index, Path fileName);

    /**
     * Query whether the emulated printer cover is open.
     *
     * @return true if the printer claims to have its cover open, false otherwise
     */
    boolean isCoverOpen();

    /**
     * Cut the paper.
     *
     * @param percentage how much of the paper roll to cut: this parameter is currently ignored
     */
    void cutPaper(int percentage);
  }

  /**
   * An emulated cash drawer device.
   *
   * <p>All methods can be called from any thread.
   */
  interface CashDrawer {

    /**
     * Query whether the emulated cash drawer is connected.
     *
     * @return true if the device claims to be connected, false otherwise
     */
    boolean isCashDrawerConnected();

    /** Open the cash drawer. */
    void openDrawer();

    /**
     * Query whether the cash drawer is claimed to be opened.
     *
     * @return true if the emulated drawer is open, false if closed
     */
    boolean getDrawerOpened();

    /**
     * Register a status change handler. Subsequent handlers replace any previous handler.
     *
     * @param handler a status change handler
     */
    void setStatusHandler(Consumer<CashDrawerState> handler);

    /**
     * A device state. May represent an actual change in the device state or just an explicit
     * request for the current state.
     */
    enum CashDrawerState {
      /**
       * Each number is the status carried by the event that toEvent builds. UNKNOWN uses the same
       * -1 as the initial knownState of the peripheral emulators.
       */
      UNKNOWN(-1),
      OPENED(CashDrawerConst.CASH_SUE_DRAWEROPEN),
      CLOSED(CashDrawerConst.CASH_SUE_DRAWERCLOSED);

      private final int status;

      CashDrawerState(int status) {
        this.status = status;
      }

      /**
       * Produce a {@link StatusUpdateEvent} from this state (see {@link
       * #setStatusHandler(Consumer)}).
       *
       * @param source the event's source object
       * @return the JavaPOS-compatible event
       */
      public StatusUpdateEvent toEvent(Object source) {
        // Each call builds a new event whose status is the constant's code.
        return new StatusUpdateEvent(source, status);
      }
    }
  }

  /**
   * An emulated conveyor belt.
   *
   * <p>All methods can be called from any thread.
   */
  interface ConveyorBelt {

    /**
     * Query whether the emulated conveyor belt is connected.
     *
     * @return true if the device claims to be connected, false otherwise
     */
    boolean isConnected();

    /** Tell the conveyor belt to move forward. */
    void moveForward();

    /**
     * Query whether the conveyor belt is still.
     *
     * @return true if the belt is claimed to be inactive, false if in motion
     */
    boolean isIdle();

    /**
     * Register a status change handler. Subsequent handlers replace any previous handler.
     *
     * @param handler a status change handler
     */
    void setStatusHandler(Consumer<ConveyorBeltState> handler);

    /**
     * A device state. May represent an actual change in the device state or just an explicit
     * request for the current state.
     */
    enum ConveyorBeltState {
      /**
       * The codes are not consecutive: IDLE is 3, not 2. Code that maps a status back to a state
       * must match on these values, never on ordinal().
       */
      UNKNOWN(-1),
      MOVE(1),
      IDLE(3);

      private final int status;

      ConveyorBeltState(int status) {
        this.status = status;
      }

      /**
       * Produce a {@link StatusUpdateEvent} from this state (see {@link
       * #setStatusHandler(Consumer)}).
       *
       * @param source the event's source object
       * @return the JavaPOS-compatible event
       */
      public StatusUpdateEvent toEvent(Object source) {
        // For example, MOVE gives status 1 and IDLE gives 3.
        return new StatusUpdateEvent(source, status);
      }
    }
  }
}

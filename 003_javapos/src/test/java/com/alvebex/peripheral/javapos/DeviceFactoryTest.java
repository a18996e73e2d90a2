/*
 * Checks that each device factory picks its implementation from the logical name string alone, and
 * that the belt service factory gives a disabled service when no belt name is configured. The
 * second test changes JVM-wide system properties, so it saves the old value and restores it
 * afterwards.
 */
package com.alvebex.peripheral.javapos;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.alvebex.peripheral.javapos.belt.ConveyorBeltEmulator;
import com.alvebex.peripheral.javapos.belt.ConveyorBeltReal;
import com.alvebex.peripheral.javapos.belt.GrpcConveyorBeltServiceFactory;
import com.alvebex.peripheral.javapos.belt.JposConveyorBeltFactory;
import com.alvebex.peripheral.javapos.belt.grpc.GrpcConveyorBeltDisabledService;
import com.alvebex.peripheral.javapos.cashdrawer.CashDrawerEmulator;
import com.alvebex.peripheral.javapos.cashdrawer.CashDrawerMock;
import com.alvebex.peripheral.javapos.cashdrawer.CashDrawerReal;
import com.alvebex.peripheral.javapos.cashdrawer.JposCashDrawerFactory;
import com.alvebex.peripheral.javapos.printer.JPosPrinterFactory;
import com.alvebex.peripheral.javapos.printer.PrinterEmulator;
import com.alvebex.peripheral.javapos.printer.PrinterMock;
import com.alvebex.peripheral.javapos.printer.PrinterReal;
import org.junit.jupiter.api.Test;

/** The logical name picks the device; the belt is off unless one is named. */
class DeviceFactoryTest {

  @Test
  void logicalNameChoosesMockEmulatorOrRealDevice() {
    // Mock and emulator names match in any letter case ("MOCK", "mock", "emulator", "Emulator").
    // Any other name, here the device's own name, yields the Real class.
    assertInstanceOf(PrinterMock.class, JPosPrinterFactory.createPrinter("MOCK"));
    assertInstanceOf(PrinterEmulator.class, JPosPrinterFactory.createPrinter("emulator"));
    assertInstanceOf(PrinterReal.class, JPosPrinterFactory.createPrinter("POSPrinter"));
    assertInstanceOf(CashDrawerMock.class, JposCashDrawerFactory.createCashDrawer("mock"));
    assertInstanceOf(CashDrawerEmulator.class, JposCashDrawerFactory.createCashDrawer("Emulator"));
    assertInstanceOf(CashDrawerReal.class, JposCashDrawerFactory.createCashDrawer("CashDrawer"));
    // The belt is only checked for its emulator and a plain name; no mock case is asserted for it.
    assertInstanceOf(ConveyorBeltEmulator.class, JposConveyorBeltFactory.createConveyorBelt("emulator"));
    assertInstanceOf(ConveyorBeltReal.class, JposConveyorBeltFactory.createConveyorBelt("Belt"));
  }

  @Test
  void beltIsDisabledWhenNoLogicalNameIsSet() {
    // clearProperty returns the previous value so it can be put back. Without the clear, the
    // "emulator" name that JavaPosConnectorTest sets and never removes could leak in and give a
    // working belt.
    String before = System.clearProperty("belt.logicalName");
    try {
      // The null channel and credentials show that the disabled path needs neither of them to be
      // built.
      assertInstanceOf(
          GrpcConveyorBeltDisabledService.class, GrpcConveyorBeltServiceFactory.create(null, null));
    } finally {
      // Only a value that existed is restored, because System.setProperty rejects a null value and
      // an absent property should stay absent.
      if (before != null) {
        System.setProperty("belt.logicalName", before);
      }
    }
  }
}

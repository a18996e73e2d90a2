package com.alvebex.peripheral.javapos.belt;

import com.alvebex.peripheral.javapos.jpos.JposConveyorBelt;

/** Factory of ConveyorBelt instances. The instance depends on the configuration of the service. */
public class JposConveyorBeltFactory {
  private static final String EMULATOR = "emulator";

  private JposConveyorBeltFactory() {}

  /**
   * Factory of ConveyorBelt instances. The instance depends on the configuration of the service.
   *
   * @param logicalName the name.
   * @return JposConveyorBelt. Always return an instance of JposConveyorBelt.
   */
  public static JposConveyorBelt createConveyorBelt(final String logicalName) {
    // Only "emulator", in any letter case, selects the emulator. Every other name, including null,
    // gets a real device.
    if (EMULATOR.equalsIgnoreCase(logicalName)) {
      return new ConveyorBeltEmulator();
    }
    return new ConveyorBeltReal();
  }
}

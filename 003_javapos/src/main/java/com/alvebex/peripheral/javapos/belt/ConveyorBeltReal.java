package com.alvebex.peripheral.javapos.belt;

import com.alvebex.peripheral.javapos.jpos.AbstractJposPeripheral;
import com.alvebex.peripheral.javapos.jpos.JposConveyorBelt;

import jpos.CashDrawer;
import jpos.CashDrawerControl114;
import jpos.JposException;

/** Conveyor belt. */
public class ConveyorBeltReal extends AbstractJposPeripheral implements JposConveyorBelt {

  /**
   * Kept as a cash drawer control because moving the belt is an openDrawer call.
   */
  private final CashDrawerControl114 control;

  ConveyorBeltReal() {
    // By default a jpos CashDrawer device control is used.
    this(new CashDrawer());
  }

  /**
   * Create instance.
   *
   * @param control {@link CashDrawerControl114}.
   */
  ConveyorBeltReal(CashDrawerControl114 control) {
    super(control);
    this.control = control;
  }

  @Override
  public void moveForward() throws JposException {
    // the belt is driven through a cash drawer control
    control.openDrawer();
  }
}

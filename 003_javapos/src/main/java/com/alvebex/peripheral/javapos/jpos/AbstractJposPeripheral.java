/*
 * Adapts a JavaPOS BaseControl to the JposPeripheral lifecycle by forwarding every call to the
 * control given at construction. Forwarded calls keep their arguments, results and JposExceptions
 * unchanged. Subclasses add device-specific operations, while the control's own state carries the
 * open, claim and enable order between calls. Nothing is cached here, so each getter reads the
 * control afresh.
 */
package com.alvebex.peripheral.javapos.jpos;

import jpos.BaseControl;
import jpos.JposException;

/** Base of the real devices: every JposPeripheral member goes to the JavaPOS control unchanged. */
public abstract class AbstractJposPeripheral implements JposPeripheral {

  /**
   * The one control behind every call; subclasses receive it only through their constructor.
   */
  private final BaseControl control;

  protected AbstractJposPeripheral(BaseControl control) {
    this.control = control;
  }

  @Override
  public void open(String logicalName) throws JposException {
    control.open(logicalName);
  }

  @Override
  public void close() throws JposException {
    control.close();
  }

  @Override
  public void claim(int timeoutMs) throws JposException {
    // The timeout goes to the control unchanged, so its meaning, including any special values, is
    // the control's.
    control.claim(timeoutMs);
  }

  @Override
  public void release() throws JposException {
    control.release();
  }

  @Override
  public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
    // JavaPOS expects open and claim before enabling; this wrapper checks no order and leaves
    // refusals to the control.
    control.setDeviceEnabled(deviceEnabled);
  }

  @Override
  public boolean getDeviceEnabled() throws JposException {
    return control.getDeviceEnabled();
  }

  @Override
  public boolean getClaimed() throws JposException {
    return control.getClaimed();
  }

  @Override
  public void checkHealth(int level) throws JposException {
    control.checkHealth(level);
  }

  @Override
  public String getCheckHealthText() throws JposException {
    return control.getCheckHealthText();
  }

  @Override
  public int getState() {
    // BaseControl's getState declares no JposException, so this getter is the only one here that
    // cannot throw it.
    return control.getState();
  }

  @Override
  public String getDeviceControlDescription() throws JposException {
    return control.getDeviceControlDescription();
  }

  @Override
  public int getDeviceControlVersion() throws JposException {
    return control.getDeviceControlVersion();
  }

  @Override
  public String getDeviceServiceDescription() throws JposException {
    return control.getDeviceServiceDescription();
  }

  @Override
  public int getDeviceServiceVersion() throws JposException {
    return control.getDeviceServiceVersion();
  }

  @Override
  public String getPhysicalDeviceName() throws JposException {
    return control.getPhysicalDeviceName();
  }

  @Override
  public String getPhysicalDeviceDescription() throws JposException {
    return control.getPhysicalDeviceDescription();
  }
}

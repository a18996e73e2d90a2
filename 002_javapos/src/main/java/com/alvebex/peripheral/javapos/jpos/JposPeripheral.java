package com.alvebex.peripheral.javapos.jpos;

import com.alvebex.peripheral.javapos.PeripheralInfo;
import jpos.JposException;

/** Base resource for JPOS peripherals, i.e. Printer and CashDrawer. */
public interface JposPeripheral {

  /**
   * Opens a device for use. After the method has been called, the system, device, and application
   * device object are in the Device Opened state.
   *
   * @param logicalName name (as defined for the {@link JposEntry}) of the service to be used.
   * @throws JposException see {@link JposController#open()}
   */
  void open(String logicalName) throws JposException;

  /**
   * Closes the device and releases system resources. After this method has been called, all method
   * calls to this object with the exception of the open method will cause a {@link
   * jpos.JposException} to be thrown. Assigned resources are released.
   *
   * @throws JposException see {@link JposController#close()}
   */
  void close() throws JposException;

  /**
   * Requests exclusive access to the device to guarantee synchronous access for output functions.
   * Claiming a device is not mandatory with shared access and usually also not necessary for input
   * and file I/O.
   *
   * @param timeoutMs timeout in milliseconds
   * @throws JposException see {@link JposController#claim(int)}
   */
  void claim(int timeoutMs) throws JposException;

  /**
   * Releases a claimed device immediately. If output is still active, it is not guaranteed that the
   * release operation is successful, but a subsequent claim will return succeeded; taken into
   * account that a release with a subsequent claim will start proceeding with the old output job in
   * first place. Note: it is not necessary to call release before {@link #close()}.
   *
   * @throws JposException see {@link JposController#release()}
   */
  void release() throws JposException;

  /**
   * Enable or disable the device. Disabling the device does not release device resources.
   * DeviceEnabled is typically only toggled after a {@link jpos.JposConst.JPOS_SUE_UP_ERROR} or
   * {@link jpos.JposConst.JPOS_EPOWER_ON} event is received.
   *
   * @param deviceEnabled true to enable device, false to disable device
   * @throws JposException see {@link JposController#setDeviceEnabled(boolean)}
   */
  void setDeviceEnabled(boolean deviceEnabled) throws JposException;

  /**
   * Checks if device is enabled.
   *
   * @return true if device is enabled, otherwise false.
   * @throws JposException see {@link JposController#getDeviceEnabled()}
   */
  boolean getDeviceEnabled() throws JposException;

  /**
   * Checks if device is currently claimed.
   *
   * @return true if device is claimed, otherwise false.
   * @throws JposException see {@link JposController#getClaimed()}
   */
  boolean getClaimed() throws JposException;

  /**
   * Internally tests the device and updates {@link #getCheckHealthText()}.
   *
   * @param level indicates the level to check. Level one (1) does a simple, quick connection test
   *     of the device where level two (2) does a more extensive test and indicates that the device
   *     must be claimed and DeviceEnabled must be set before calling checkHealth
   * @throws JposException
   */
  void checkHealth(int level) throws JposException;

  /**
   * Gets textual status information, updated as a result of calling {@link
   * #checkHealth(int)}, about the health of the device.
   *
   * @return checkHealthText
   * @throws JposException see {@link JposController#getCheckHealthText()}
   */
  String getCheckHealthText() throws JposException;

  /**
   * Returns the state of the JavaPOS device.
   *
   * @return the state
   */
  int getState();

  /**
   * Implementations without a control description inherit an empty string. This default never
   * throws, despite the declared JposException.
   */
  default String getDeviceControlDescription() throws JposException {
    return "";
  }

  /**
   * Zero means no version was reported. An implementation that knows its control version must
   * override this.
   */
  default int getDeviceControlVersion() throws JposException {
    return 0;
  }

  /**
   * Empty unless overridden. Callers cannot tell a blank description from a missing one.
   */
  default String getDeviceServiceDescription() throws JposException {
    return "";
  }

  /**
   * Zero unless overridden, the same convention as the device control version.
   */
  default int getDeviceServiceVersion() throws JposException {
    return 0;
  }

  /**
   * Empty unless overridden, so code that shows the physical name must allow a blank value.
   */
  default String getPhysicalDeviceName() throws JposException {
    return "";
  }

  /**
   * Empty unless overridden. This default never throws.
   */
  default String getPhysicalDeviceDescription() throws JposException {
    return "";
  }

  /**
   * Collects the six info getters above.
   *
   * @return the info of this peripheral
   * @throws JposException when one of the getters fails
   */
  default PeripheralInfo getPeripheralInfo() throws JposException {
    return new PeripheralInfo(
        getDeviceControlDescription(),
        getDeviceControlVersion(),
        getDeviceServiceDescription(),
        getDeviceServiceVersion(),
        getPhysicalDeviceName(),
        getPhysicalDeviceDescription());
  }
}

/*
 * Cash drawer backed by an emulated device: JPOS-style calls are forwarded to it after a
 * connection check, and state changes that the emulator pushes are turned into status events for
 * registered listeners.
 */
package com.alvebex.peripheral.javapos.cashdrawer;

import com.alvebex.peripheral.javapos.emulator.AbstractJposPeripheralEmulator;
import com.alvebex.peripheral.javapos.emulator.Emulator;
import com.alvebex.peripheral.javapos.jpos.JposCashDrawer;

import jpos.JposException;

public class CashDrawerEmulator extends AbstractJposPeripheralEmulator implements JposCashDrawer {

	private final CashDrawerConfig config = CashDrawerConfig.load();
	private final Emulator.CashDrawer drawer;

	public CashDrawerEmulator() {
		this(Emulator.cashDrawer());
	}

	CashDrawerEmulator(Emulator.CashDrawer drawer) {
		this.drawer = drawer;
		this.drawer.setStatusHandler(this::handleStatusUpdate);
	}

	void handleStatusUpdate(Emulator.CashDrawer.CashDrawerState state) {
		var event = state.toEvent(drawer);
		// Keep known state in sync with events
		knownState = event.getStatus();
		statusUpdateListeners.forEach(l -> l.statusUpdateOccurred(event));
	}

	@Override
	protected void throwIfDisconnected() throws JposException {
		if (!drawer.isCashDrawerConnected()) {
			// Error code -1 with the configured logical name as message; openDrawer and
			// getDrawerOpened always run this check, getCapStatus only when cap status is
			// supported.
			throw new JposException(-1, config.logicalName());
		}
	}

	@Override
	public void openDrawer() throws JposException {
		log.debug("open drawer");
		throwIfDisconnected();
		drawer.openDrawer();
	}

	@Override
	public boolean getDrawerOpened() throws JposException {
		log.debug("get drawer opened");
		throwIfDisconnected();
		return drawer.getDrawerOpened();
	}

	@Override
	public boolean getCapStatus() throws JposException {
		log.debug("get cap status");
		// Status is not actually requested from drawer
		if (config.isCapStatusSupport()) {
			throwIfDisconnected();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getPhysicalDeviceName() throws JposException {
		return config.logicalName();
	}
}

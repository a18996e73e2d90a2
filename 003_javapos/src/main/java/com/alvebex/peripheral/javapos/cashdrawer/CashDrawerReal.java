/*
 * Cash drawer backed by a JPOS CashDrawerControl114: drawer and listener calls go straight to the
 * control, which is also handed to the peripheral base class.
 */
package com.alvebex.peripheral.javapos.cashdrawer;

import com.alvebex.peripheral.javapos.jpos.AbstractJposPeripheral;
import com.alvebex.peripheral.javapos.jpos.JposCashDrawer;

import jpos.CashDrawer;
import jpos.CashDrawerControl114;
import jpos.JposException;
import jpos.events.StatusUpdateListener;

public class CashDrawerReal extends AbstractJposPeripheral implements JposCashDrawer {

	private final CashDrawerControl114 drawer;
	private final CashDrawerConfig config;

	/**
	 * Uses a new jpos.CashDrawer control; the other constructor accepts any control, e.g. a stub.
	 */
	public CashDrawerReal() {
		this(new CashDrawer());
	}

	public CashDrawerReal(CashDrawerControl114 drawer) {
		super(drawer);
		this.drawer = drawer;
		this.config = CashDrawerConfig.load();
	}

	@Override
	public void openDrawer() throws JposException {
		drawer.openDrawer();
	}

	@Override
	public boolean getDrawerOpened() throws JposException {
		return drawer.getDrawerOpened();
	}

	@Override
	public void addStatusUpdateListener(StatusUpdateListener listener) {
		drawer.addStatusUpdateListener(listener);
	}

	@Override
	public void removeStatusUpdateListener(StatusUpdateListener listener) {
		drawer.removeStatusUpdateListener(listener);
	}

	@Override
	public boolean getCapStatus() throws JposException {
		// When config disables cap status support, false is returned without asking the device.
		if (config.isCapStatusSupport()) {
			return drawer.getCapStatus();
		} else {
			return false;
		}
	}
}

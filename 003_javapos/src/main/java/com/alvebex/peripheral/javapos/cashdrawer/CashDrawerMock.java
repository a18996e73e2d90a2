/*
 * In-memory cash drawer with no device behind it: claim, release and enable only flip flags, open
 * and close do nothing, and openDrawer fires one DRAWEROPEN event to listeners the first time it
 * runs.
 */
package com.alvebex.peripheral.javapos.cashdrawer;

import com.alvebex.peripheral.javapos.jpos.JposCashDrawer;

import java.util.concurrent.CopyOnWriteArrayList;

import jpos.CashDrawerConst;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

public class CashDrawerMock implements JposCashDrawer {

	/**
	 * Copy-on-write, so listeners may be added or removed while an event is being delivered;
	 * addIfAbsent keeps one registration per listener.
	 */
	private final CopyOnWriteArrayList<StatusUpdateListener> listeners = new CopyOnWriteArrayList<>();
	private boolean drawerOpen = false;
	private boolean enabled;
	private boolean claimed;

	@Override
	public void openDrawer() throws JposException {
		// The event fires only on the transition from closed to open; repeated calls do nothing.
		if (!drawerOpen) {
			drawerOpen = true;
			var event = new StatusUpdateEvent(this, CashDrawerConst.CASH_SUE_DRAWEROPEN);
			listeners.forEach(l -> l.statusUpdateOccurred(event));
		}
	}

	@Override
	public boolean getDrawerOpened() {
		return drawerOpen;
	}

	@Override
	public void addStatusUpdateListener(StatusUpdateListener listener) {
		listeners.addIfAbsent(listener);
	}

	@Override
	public void removeStatusUpdateListener(StatusUpdateListener listener) {
		listeners.remove(listener);
	}

	@Override
	public boolean getCapStatus() {
		// Always reports status support, regardless of CashDrawerConfig.
		return true;
	}

	@Override
	public void open(String name) throws JposException {
	}

	@Override
	public void close() throws JposException {
	}

	@Override
	public void claim(int timeout) throws JposException {
		claimed = true;
	}

	@Override
	public void release() throws JposException {
		// Releasing also disables, so after a new claim, setDeviceEnabled(true) is needed again
		// before getDeviceEnabled reports true.
		claimed = false;
		enabled = false;
	}

	@Override
	public void setDeviceEnabled(boolean enable) throws JposException {
		enabled = enable;
	}

	@Override
	public boolean getDeviceEnabled() {
		return enabled;
	}

	@Override
	public boolean getClaimed() {
		return claimed;
	}

	@Override
	public void checkHealth(int level) {
		// Does nothing
	}

	@Override
	public String getCheckHealthText() throws JposException {
		return "OK";
	}

	@Override
	public int getState() {
		// 1 once the drawer has been opened, 0 before; openDrawer is the only method that changes
		// drawerOpen.
		return drawerOpen ? 1 : 0;
	}
}

package com.alvebex.peripheral.javapos.cashdrawer;

import com.alvebex.peripheral.javapos.PeripheralException;
import com.alvebex.peripheral.javapos.PeripheralInfo;
import com.alvebex.peripheral.javapos.jpos.JposCashDrawer;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import jpos.CashDrawerConst;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the JPOS control open, claimed and enabled on demand. Each drawer operation reconnects if
 * needed, and a device failure disconnects so the next call starts again from open.
 */
public class DefaultCashDrawerService implements CashDrawerService {

	private static final Logger LOG = LoggerFactory.getLogger(DefaultCashDrawerService.class);

	private final JposCashDrawer drawer;
	private final CashDrawerConfig config;
	// Whether the drawer control is currently open, claimed and enabled
	private boolean controlOpen = false;
	/**
	 * Written by status events and read by callers, which may run on different threads.
	 */
	private final AtomicReference<Instant> lastDrawerCloseTime = new AtomicReference<>();
	// Same instance for add and remove so the listener can actually be removed
	private final StatusUpdateListener statusListener = this::statusUpdateOccurred;

	/**
	 * Create a CashDrawer using the default configuration.
	 */
	public DefaultCashDrawerService() {
		// A null drawer lets the factory pick the implementation from the configured logical name.
		this(null);
	}

	/**
	 * Create a CashDrawer using a specific device and the default configuration. Uses default configuration.
	 *
	 * @param drawer A possible null JPOS drawer
	 */
	public DefaultCashDrawerService(JposCashDrawer drawer) {
		this(drawer, CashDrawerConfig.load());
	}

	/**
	 * Create a CashDrawer using specific configuration.
	 *
	 * @param drawer A possibly null JPOS drawer
	 * @param config a cash drawer config
	 */
	DefaultCashDrawerService(JposCashDrawer drawer, CashDrawerConfig config) {
		this.config = config;
		// Open control anyway at startup
		this.drawer = Objects.requireNonNullElseGet(drawer,
				() -> JposCashDrawerFactory.createCashDrawer(config.logicalName()));
		LOG.info("Use cash drawer class: {}", this.drawer.getClass().getName());
		// A failure at startup is only logged. The service is still created, and later calls retry
		// the connection.
		try {
			openControl();
		} catch (PeripheralException e) {
			LOG.error("Cash drawer is not available.", e);
		}
	}

	void statusUpdateOccurred(StatusUpdateEvent statusEvent) {
		if (statusEvent == null) {
			return;
		}
		String statusText;
		// A close records the close time; any other code than close or open is logged with empty text.
		switch (statusEvent.getStatus()) {
			case CashDrawerConst.CASH_SUE_DRAWERCLOSED -> {
				lastDrawerCloseTime.set(Instant.now());
				statusText = "CLOSED";
			}
			case CashDrawerConst.CASH_SUE_DRAWEROPEN -> statusText = "OPENED";
			default -> statusText = "";
		}
		LOG.info("Cash drawer status change [status={}, code={}]", statusText, statusEvent.getStatus());
	}

	private void openControl() {
		if (!controlOpen) {
			String logicalName = config.logicalName();
			try {
				LOG.debug("Connect (open) cash drawer with logical name [{}]", logicalName);
				// Order is open, claim, enable, then listener. controlOpen is set only after every
				// step succeeds.
				drawer.open(logicalName);
				drawer.claim(config.claimTimeout());
				drawer.setDeviceEnabled(true);
				drawer.addStatusUpdateListener(statusListener);
				controlOpen = true;
			} catch (JposException | RuntimeException e) {
				// Undoes a partial connection so the next call starts again from open.
				closeControl();
				throw new PeripheralException(
						"Failed to connect cash drawer with logical name ["
								+ logicalName
								+ "].",
						e);
			}
		}
	}

	private void closeControl() {
		LOG.debug("Disconnect cash drawer");
		// Cleared before teardown so that, even if teardown fails, the next operation reconnects.
		controlOpen = false;
		// Teardown errors are logged, not thrown, so this can run inside catch blocks without
		// hiding the original failure.
		try {
			// close runs even when disabling fails, e.g. on a device that was never claimed.
			try {
				drawer.removeStatusUpdateListener(statusListener);
				drawer.setDeviceEnabled(false);
			} finally {
				drawer.close();
			}
		} catch (JposException | RuntimeException e) {
			LOG.error("Failed to disconnect cash drawer", e);
		}
	}

	@Override
	public void openDrawer() {
		openControl();
		try {
			LOG.debug("Open cash drawer");
			drawer.openDrawer();
		} catch (Exception e) {
			// Any failure disconnects. With alwaysConsiderOpenSuccessful the error is only logged
			// and the call returns as if the drawer opened.
			closeControl();
			if (!config.alwaysConsiderOpenSuccessful()) {
				throw new PeripheralException("Could not open drawer", e);
			}
			String message = "Will return as success because alwaysConsiderOpenSuccess=true";
			if (e instanceof JposException je) {
				LOG.debug("JPOS Error {} on open drawer. {}", je.getErrorCode(), message, e);
			} else {
				LOG.warn("Error on open drawer. {}", message, e);
			}
		}
	}

	@Override
	public boolean getCapStatus() {
		openControl();
		try {
			LOG.debug("Get cap status");
			return drawer.getCapStatus();
		} catch (JposException e) {
			closeControl();
			throw new PeripheralException("Failed to get CAP status", e);
		}
	}

	@Override
	public boolean isOpen() {
		openControl();
		try {
			LOG.debug("Is drawer open");
			return drawer.getDrawerOpened();
		} catch (JposException e) {
			closeControl();
			throw new PeripheralException("Failed to get CAP status", e);
		}
	}

	@Override
	public Instant getLastDrawerCloseTime() {
		LOG.debug("Get last drawer close time");
		// Returns EPOCH until the first close event since construction.
		return Optional.ofNullable(lastDrawerCloseTime.get()).orElse(Instant.EPOCH);
	}

	@Override
	public PeripheralInfo getPeripheralInfo() {
		// Does not connect first; it queries the drawer in whatever state it is currently in.
		try {
			var info = drawer.getPeripheralInfo();
			LOG.info("Peripheral info: {}", info);
			return info;
		} catch (JposException e) {
			throw new PeripheralException(e);
		}
	}

	@Override
	public String getHealthText() {
		try {
			return drawer.getCheckHealthText();
		} catch (JposException e) {
			throw new PeripheralException(e);
		}
	}

	@Override
	public void releaseDevice() {
		// Only disconnects. A later drawer operation reconnects.
		closeControl();
	}
}

package com.alvebex.peripheral.javapos.cashdrawer;

import com.alvebex.peripheral.javapos.PeripheralService;

import java.time.Instant;

/**
 * None of these methods declares a checked exception, so implementations report device failures as
 * unchecked exceptions.
 */
public interface CashDrawerService extends PeripheralService {

	/**
	 * Open the drawer.
	 */
	void openDrawer();

	/**
	 * Has the drawer capabilities to check if it is opened.
	 *
	 * @return true if the drawer has the needed capabilities
	 */
	boolean getCapStatus();

	/**
	 * Is the drawer currently opened.
	 *
	 * @return true if the drawer is opened
	 */
	boolean isOpen();

	/**
	 * When did the cash drawer close. If no close time has been registered EPOCH is returned
	 *
	 * @return the time when the cash drawer was last closed
	 */
	Instant getLastDrawerCloseTime();

}

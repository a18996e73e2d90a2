package com.alvebex.peripheral.javapos.cashdrawer;

import com.alvebex.peripheral.javapos.jpos.JposCashDrawer;

public class JposCashDrawerFactory {

	private JposCashDrawerFactory() {
	}

	/**
	 * Create an appropriate {@link JposCashDrawer} depending on the logical name.
	 *
	 * @param logicalName the logical name to use for the {@link JposCashDrawer}
	 * @return a new {@link JposCashDrawer} for the given {@code logicalName}
	 */
	public static JposCashDrawer createCashDrawer(String logicalName) {
		// Case-insensitive match. Any other name, including the default "CashDrawer" or null,
		// creates a real JPOS drawer.
		if ("mock".equalsIgnoreCase(logicalName)) {
			return new CashDrawerMock();
		} else if ("emulator".equalsIgnoreCase(logicalName)) {
			return new CashDrawerEmulator();
		} else {
			return new CashDrawerReal();
		}
	}
}

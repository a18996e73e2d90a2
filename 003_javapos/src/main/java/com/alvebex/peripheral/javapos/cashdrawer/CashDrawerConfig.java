/*
 * Cash drawer settings loaded from four configuration keys, each read from the environment first,
 * then a system property, then a built-in default.
 */
package com.alvebex.peripheral.javapos.cashdrawer;

import com.alvebex.peripheral.javapos.EnvConfig;

import java.util.Map;
import java.util.function.Supplier;

public record CashDrawerConfig(String logicalName, int claimTimeout,
		boolean isCapStatusSupport, boolean alwaysConsiderOpenSuccessful) {

	/**
	 * Non-final and package-visible, so code in this package can replace the environment source,
	 * e.g. with a fixed map.
	 */
	static Supplier<Map<String, String>> envSupplier = System::getenv;

	public static CashDrawerConfig load() {
		return new CashDrawerConfig(Config.DRAWER_LOGICAL_NAME.read(),
				Config.DRAWER_CLAIM_TIMEOUT.readInt(),
				Config.DRAWER_CAP_STATUS_SUPPORT.readBoolean(),
				Config.DRAWER_OPEN_ALWAYS_SUCCESSFUL.readBoolean());
	}

	enum Config implements EnvConfig {
		DRAWER_LOGICAL_NAME("drawer.logicalName", "CashDrawer"),
		DRAWER_CLAIM_TIMEOUT("drawer.claimTimeout", "5000"),
		DRAWER_CAP_STATUS_SUPPORT("drawer.isCapStatusSupport", "true"),
		DRAWER_OPEN_ALWAYS_SUCCESSFUL("drawer.openDrawerAlwaysSuccessful", "false");

		private final String propertyName;
		private final String defaultValue;

		Config(String propertyName, String defaultValue) {
			this.propertyName = propertyName;
			this.defaultValue = defaultValue;
		}

		@Override
		public String read() {
			// An environment variable named after the constant wins, e.g. DRAWER_CLAIM_TIMEOUT,
			// else the property drawer.claimTimeout, else 5000.
			return envSupplier.get().getOrDefault(name(), System.getProperty(propertyName, defaultValue));
		}
	}
}

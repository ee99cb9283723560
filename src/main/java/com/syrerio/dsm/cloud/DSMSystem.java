/*
 * Reads integer and boolean options from JVM system properties, falling back to the caller's
 * default.
 */
package com.syrerio.dsm.cloud;

/**
 * The host's options, passed to this JVM as system properties (-DCloudRetryAfterFailure=0 ...).
 * An option that is absent or cannot be parsed gives the default.
 */
public class DSMSystem {

	public static int getIntOption(String name, int defaultValue) {
		String value = System.getProperty(name);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static boolean getBooleanOption(String name, boolean defaultValue) {
		String value = System.getProperty(name);
		if (value == null) {
			return defaultValue;
		}
		value = value.trim();
		// Only true or false, in any case, is accepted; anything else, such as yes, gives the
		// default rather than the false that Boolean.parseBoolean would return.
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
			return Boolean.parseBoolean(value);
		}
		return defaultValue;
	}
}

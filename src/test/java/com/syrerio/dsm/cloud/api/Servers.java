package com.syrerio.dsm.cloud.api;

/**
 * The addresses and credentials of the servers stubs/servers starts.
 */
final class Servers {

	static String env(String name) {
		String value = System.getenv(name);
		if (value == null) {
			throw new IllegalStateException(name + " is not set: run the tests through stubs/servers");
		}
		return value;
	}
}

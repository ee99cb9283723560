/*
 * Two levels, with the integer values the host passes: 1 for error and 2 for debug.
 */
package com.syrerio.dsm.cloud.log;

/**
 * The log levels the host passes, by value, to CloudHandler.setRootLogLevel.
 */
public enum SPLogLevel {
	ERROR(1),
	DEBUG(2);

	private final int value;

	SPLogLevel(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}

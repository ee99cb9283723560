/*
 * Maps the host's integer action code onto an enum and back.
 */
package com.syrerio.dsm.cloud.api;

/**
 * What verifyCredentials does with a bucket that does not exist: only report it, or create it.
 */
public enum ValidateCloudAction {
	ValidateCloudTestOnly(0),
	ValidateCloudCreateBucket(1);

	private final int value;

	ValidateCloudAction(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * @return the action with the host's value, or null when none has it
	 */
	public static ValidateCloudAction getAction(int value) {
		// A linear search over the two values; a code such as 2 matches neither.
		for (ValidateCloudAction action : values()) {
			if (action.value == value) {
				return action;
			}
		}
		return null;
	}
}

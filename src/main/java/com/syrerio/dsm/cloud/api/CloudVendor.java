/*
 * Names the vendors a provider can report, each with the display name that
 * CloudHandler.getVendorType hands back, as the Azure test's comparison shows.
 */
package com.syrerio.dsm.cloud.api;

/**
 * The vendor behind an S3 endpoint, as far as a provider can tell.
 */
public enum CloudVendor {
	Unknown("Unknown"),
	S3_AWS("Amazon S3"),
	S3_IBM_COS("IBM Cloud Object Storage");

	private final String displayName;

	CloudVendor(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}
}

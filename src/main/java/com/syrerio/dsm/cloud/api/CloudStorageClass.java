package com.syrerio.dsm.cloud.api;

import com.syrerio.dsm.cloud.log.Log;

/**
 * Represents the various storage classes used to store objects.
 * There are several defined classes in the case of S3 storage.
 */
public enum CloudStorageClass {
	/** Generic unknown type */
	UNKNOWN,
	/** Storage class that is not supported */
	NOT_SUPPORTED,
	/**
	 * S3-specific STANDARD type.
	 */
	S3_STANDARD,
	/**
	 * S3-specific INFREQUENT_ACCESS type.
	 */
	S3_INFREQUENT_ACCESS,
	/**
	 * S3-specific REDUCED_REDUNDANCY type.
	 */
	S3_REDUCED_REDUNDANCY,
	
	/**
	 * Azure-specific HOT type
	 */
	AZURE_HOT,
	
	/**
	 * Azure-specific COOL type
	 */
	AZURE_COOL,
	
	/**
	 * AWS storage class for intelligent tiering
	 * INTELLIGENT_TIERING
	 */
	AWS_S3_INTELLIGENT_TIERING;
	
	/**
	 * Map a storage class value to its cloud name; only intelligent tiering (value 2) is mapped.
	 */
	public static String getCloudStorageClassBySPValue(int ssStorageClassValue) {
		// Only value 2 has a cloud name; every other value gives null, meaning no storage class is
		// named.
		switch(ssStorageClassValue) {
		case 2:
			return "INTELLIGENT_TIERING";
		default:
			return null;
		}
	}
	
	/**
	 * Convert from an string in CloudStorageClass format, into the actual value.
	 * 
	 * @param fromString String presumed to be in CloudStorageClass format.
	 * @return actual value of the CloudStorageClass as represented by the supplied String.
	 */
	public static CloudStorageClass getCloudStorageClass(String fromString) {
		final String CLASS = "CloudStorageClass";
		final String METHOD = "getCloudStorageClass";
		
		CloudStorageClass retVal = UNKNOWN;
		
		// A missing class is treated as S3 STANDARD, not as UNKNOWN.
		if (fromString == null) {
			retVal = S3_STANDARD;
		} else {
			// Upper-cased first, so matching ignores case, e.g. "standard_ia" gives
			// S3_INFREQUENT_ACCESS.
			String convertFrom = fromString.toUpperCase();
			switch(convertFrom) {
			case "STANDARD":
				retVal = S3_STANDARD;
				break;
			case "STANDARD_IA":
				retVal = S3_INFREQUENT_ACCESS;
				break;
			case "REDUCED_REDUNDANCY":
				retVal = S3_REDUCED_REDUNDANCY;
				break;
			case "INTELLIGENT_TIERING":
				retVal = AWS_S3_INTELLIGENT_TIERING;
				break;
			default:
				// Unmatched names are logged and return UNKNOWN; no string maps to the Azure
				// values or NOT_SUPPORTED.
				Log.ffdc(CLASS, METHOD, "Unsupported Cloud Storage Class: " + convertFrom);
			}
		}
		return retVal;
	}

}

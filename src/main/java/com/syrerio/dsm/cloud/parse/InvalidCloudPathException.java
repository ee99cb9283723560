/*
 * Checked: code that builds an S3CloudPath must catch or declare it.
 */
package com.syrerio.dsm.cloud.parse;

/**
 * A cloud path that does not name a bucket.
 */
public class InvalidCloudPathException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidCloudPathException(String message) {
		super(message);
	}
}

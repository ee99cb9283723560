/*
 * Unchecked, so ClientCollection's constructor can throw it without declaring it, with the
 * URISyntaxException as its cause.
 */
package com.syrerio.dsm.cloud.api;

/**
 * An endpoint that is not a valid URI.
 */
public class InvalidURLException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public InvalidURLException(String message, Throwable cause) {
		super(message, cause);
	}
}

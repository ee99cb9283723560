/*
 * Checked, so every method that can raise it must declare or handle it.
 */
package com.syrerio.dsm.cloud.api;

/**
 * The host canceled an upload.
 */
public class CanceledException extends Exception {
	private static final long serialVersionUID = 1L;
}

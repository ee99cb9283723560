/*
 * Two values: creating the bucket, or checking permissions on it.
 */
package com.syrerio.dsm.cloud.api;

/**
 * The step of ProviderS3.createContainer that asks for a retry.
 */
public enum Originator {
	BUCKET_CREATION,
	PERMISSIONS_CHECK
}

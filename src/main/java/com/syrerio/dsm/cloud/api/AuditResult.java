/*
 * Holds an audit's return code together with the metadata object from the client library that did
 * the audit: S3, jclouds or Azure. The return code can be replaced after construction, and
 * toString reports the eTag from whichever metadata was set.
 */
package com.syrerio.dsm.cloud.api;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.microsoft.azure.storage.blob.BlobProperties;

import org.jclouds.blobstore.domain.BlobMetadata;

/**
 * Outcome of auditing one object: the return code, and the metadata the provider found for it.
 */
public class AuditResult {

	private ReturnCode returnCode;
	private ObjectMetadata objectMetadata;
	private BlobMetadata blobMetadata;
	private BlobProperties blobProperties;

	public AuditResult(ReturnCode returnCode) {
		this.returnCode = returnCode;
	}

	public void setReturnCode(ReturnCode returnCode) {
		this.returnCode = returnCode;
	}

	public ReturnCode getReturnCode() {
		return returnCode;
	}

	/** S3 */
	public void setObjectMetadata(ObjectMetadata objectMetadata) {
		this.objectMetadata = objectMetadata;
	}

	/** jclouds */
	public void setBlobMetadata(BlobMetadata blobMetadata) {
		this.blobMetadata = blobMetadata;
	}

	/** Azure */
	public void setBlobProperties(BlobProperties blobProperties) {
		this.blobProperties = blobProperties;
	}

	@Override
	public String toString() {
		// S3 metadata wins over jclouds and jclouds over Azure when more than one is set; with
		// none set, the eTag prints as null.
		String eTag = null;
		if (objectMetadata != null) {
			eTag = objectMetadata.getETag();
		} else if (blobMetadata != null) {
			eTag = blobMetadata.getETag();
		} else if (blobProperties != null) {
			eTag = blobProperties.getEtag();
		}
		return "rc = " + returnCode + "; eTag = " + eTag;
	}
}

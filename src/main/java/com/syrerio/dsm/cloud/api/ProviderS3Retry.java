/*
 * Wraps each storage operation of the S3 provider in a retry loop. Each public override builds an
 * anonymous Op: its callOp forwards to the parent's variant that takes an explicit S3Client, and
 * its doRetry sorts the result into one of three outcomes. Op.run builds a fresh client for each
 * attempt, connects it, calls the operation and either closes it and tries again or closes it and
 * returns. Every result type is reduced to a ReturnCode and judged by doRetryReturnCode. connect
 * only stores the credentials that getClient later uses, so it has to be called before any
 * operation.
 */
package com.syrerio.dsm.cloud.api;

import com.syrerio.dsm.cloud.log.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class ProviderS3Retry extends ProviderS3 {
	/**
	 * Counts total attempts, not extra retries after the first: with 3, an operation is called at
	 * most three times.
	 */
	private static final int MAX_RETRIES = 3;
	
	/**
	 * Same endpoint handed to the parent constructor, kept here so getClient can build a new
	 * client on every attempt.
	 */
	private String completeEndpoint; 
	private String id; 
	private String password;
	
	/**
	 * How Op.run acts on a result: return it, close the client with true and loop again, or log it
	 * and return it.
	 */
	private enum DoRetryResponse {
		SuccessNoRetry,
		FailedRetry,
		FailedNoRetry
	}
	
	public ProviderS3Retry(String endpoint) {
		super(endpoint);
		this.completeEndpoint = endpoint;
	}

	@Override
	public ReturnCode connect(String id, String password) {
		// No client is built here; the values are only stored for getClient, and until this runs
		// they are null.
		this.id = id;
		this.password = password;
		return ReturnCode.Success;
	}

	/**
	 * Returns Success without doing anything, because each attempt in Op.run closes the client it
	 * opened.
	 */
	@Override
	public ReturnCode close() {
		return ReturnCode.Success;
	}

	/**
	 * One operation attempt. Subclasses supply the call and the judgement of its result, while run
	 * owns the client's lifecycle.
	 */
	private abstract class Op<R> {
		abstract R callOp(S3Client c);
		abstract DoRetryResponse doRetry(R value);
		public R run() {
			final String METHOD = "run";
			R result = null;
			// Each pass uses a new client from getClient rather than reusing the one from a failed
			// attempt.
			for (int i = 0; i < MAX_RETRIES; i++) {
				S3Client c = getClient();
				// A null client still uses up an attempt without calling the operation; if all
				// three are null, run returns null.
				if (c != null) {
					c.connect();
					result = callOp(c);
					switch (doRetry(result)) {
						case FailedRetry:
							c.close(true);
							Log.trace(this, METHOD, "op at endpoint %s failed. Retry count %d.", c.getEndpoint(), i);
							// If the final attempt also ends as FailedRetry, the loop exits and
							// the failing result from that attempt is returned.
							continue;
							
						case FailedNoRetry:
							Log.trace(this, METHOD, "op at endpoint %s failed. Not retryable.", c.getEndpoint());
							//NOTE: Fall through to case SuccessNoRetry. 
							
						case SuccessNoRetry:
							// Both non-retry outcomes close with false and return the result
							// unchanged, so a non-retryable failure code reaches the caller as is.
							c.close(false);
							return result;
					}
				}
				
			}
			// Reached only when every attempt was a retryable failure or had no client; result
			// holds the last value obtained, or null.
			return result;
		}
	}
	/**
	 * A new client on every call, built from the constructor's endpoint and the credentials stored
	 * by connect.
	 */
	private S3Client getClient() {
		return super.getS3Client(completeEndpoint, id, password);
	}
	
	/**
	 * doRetry always answers SuccessNoRetry, so credentials are checked in a single attempt
	 * whatever code comes back.
	 */
	@Override
	public ReturnCode verifyCredentials(final String id, final String password, final String bucketName, final ValidateCloudAction action) {
		return new Op<ReturnCode>() {
			@Override
			public ReturnCode callOp(S3Client c) {
				return ProviderS3Retry.super.verifyCredentials(c, id, password, bucketName, action);
			}

			@Override
			DoRetryResponse doRetry(ReturnCode value) {
				return DoRetryResponse.SuccessNoRetry;
			} }.run();
	}

	@Override
	public ReturnCode createContainer(final String cloudPath) {
		return new Op<ReturnCode>() {
			@Override
			public ReturnCode callOp(S3Client c) {
				return ProviderS3Retry.super.createContainer(c, cloudPath);
			}

			@Override
			DoRetryResponse doRetry(ReturnCode value) {
				return doRetryReturnCode(value);
			} }.run();
	}

	@Override
	public ReturnCode deleteContainer(final String cloudPath) {
		return new Op<ReturnCode>() {
			@Override
			public ReturnCode callOp(S3Client c) {
				return ProviderS3Retry.super.deleteContainer(c, cloudPath);
			}

			@Override
			DoRetryResponse doRetry(ReturnCode value) {
			        return doRetryReturnCode(value);
			} }.run();
	}

	@Override
	public ReturnCode writeObject(final String cloudPath,
			final String key,
			final ByteBuffer header,
			final ByteBuffer buffer,
			final String storageClass) {
		return new Op<ReturnCode>() {
			@Override
			public ReturnCode callOp(S3Client c) {
				return ProviderS3Retry.super.writeObject(c, cloudPath, key, header, buffer, storageClass);
			}

			@Override
			DoRetryResponse doRetry(ReturnCode value) {
			       return doRetryReturnCode(value);
			} }.run();
	}

	@Override
	public UploadResult writeBuffer(final String cloudPath, final String key, final ByteBuffer buffer, final String storageClass) {
		return new Op<UploadResult>() {
			@Override
			public UploadResult callOp(S3Client c) {
				return ProviderS3Retry.super.writeBuffer(c, cloudPath, key, buffer, storageClass);
			}

			@Override
			DoRetryResponse doRetry(UploadResult value) {
				return  doRetryUploadResult(value);
			} }.run();
	}

	@Override
	public ReturnCode readObject(final String cloudPath, final String key, final ByteBuffer buffer, final long offset, final long length) {
		return new Op<ReturnCode>() {
			@Override
			public ReturnCode callOp(S3Client c) {
				return ProviderS3Retry.super.readObject(c, cloudPath, key, buffer, offset, length);
			}

			@Override
			DoRetryResponse doRetry(ReturnCode value) {
				return  doRetryReturnCode(value);
			} }.run();
	}

	@Override
	public ReturnCode readObject(final String cloudPath, final String key, final ByteBuffer buffer, final long offset, final long length, final boolean updateCntrInfo) {
		return new Op<ReturnCode>() {
			@Override
			public ReturnCode callOp(S3Client c) {
				return ProviderS3Retry.super.readObject(c, cloudPath, key, buffer, offset, length, updateCntrInfo);
			}

			@Override
			DoRetryResponse doRetry(ReturnCode value) {
				return doRetryReturnCode(value);
			} }.run();
	}

	/**
	 * The parent's call receives a fixed 0 between length and ctlAddress.
	 */
	@Override
	public UploadResult uploadFile(final String cloudPath, final String key, final String filename, final long length, final long ctlAddress, final String storageClass) {
		return new Op<UploadResult>() {
			@Override
			public UploadResult callOp(S3Client c) {
				return ProviderS3Retry.super.uploadFile(c, cloudPath, key, filename, length, 0, ctlAddress, storageClass);
			}

			@Override
			DoRetryResponse doRetry(UploadResult value) {
				return 	doRetryUploadResult(value);
			}
		}.run();
	}

	/**
	 * Same as the overload with minAgeInDays, with that age fixed at 0.
	 */
	@Override
	public ReturnCode deleteObjects(final String cloudPath, final String[] keys) {
		return new Op<ReturnCode>() {
			@Override
			public ReturnCode callOp(S3Client c) {
				return ProviderS3Retry.super.deleteObjects(c, cloudPath, keys, 0);
			}

			@Override
			DoRetryResponse doRetry(ReturnCode value) {
				return doRetryReturnCode(value);
			} }.run();
	}

	@Override
	public ReturnCode deleteObjects(final String cloudPath, final String[] keys, final int minAgeInDays) {
		return new Op<ReturnCode>() {
			@Override
			public ReturnCode callOp(S3Client c) {
				return ProviderS3Retry.super.deleteObjects(c, cloudPath, keys, minAgeInDays);
			}

			@Override
			DoRetryResponse doRetry(ReturnCode value) {
				return doRetryReturnCode(value);
			} }.run();
	}

	@Override
	public ReturnCode deleteLargeObjects(final String cloudConstruct, final String[] objectNames) {
		return new Op<ReturnCode>() {
			@Override
			public ReturnCode callOp(S3Client c) {
				return ProviderS3Retry.super.deleteLargeObjects(c, cloudConstruct, objectNames);
			}

			@Override
			DoRetryResponse doRetry(ReturnCode value) {
				return doRetryReturnCode(value);
			} }.run();
	}

	@Override
	public AuditResult auditObject(final String cloudPath, final String key, final String eTag) {
		return new Op<AuditResult>() {
			@Override
			public AuditResult callOp(S3Client c) {
				return ProviderS3Retry.super.auditObject(c, cloudPath, key, eTag);
			}

			@Override
			DoRetryResponse doRetry(AuditResult value) {
				return doRetryAuditResult(value);
			} }.run();
	}

	/**
	 * The array's last element is read as a status number to decide on a retry.
	 */
	@Override
	public String[] sortedListOfObjects(final String cloudPath, final String initialMarker) {
		return new Op<String[]>() {
			@Override
			public String[] callOp(S3Client c) {
				return ProviderS3Retry.super.sortedListOfObjects(c, cloudPath, initialMarker);
			}

			@Override
			DoRetryResponse doRetry(String[] value) {
				return doRetryStringArray(value);
			}
		}.run();
	}

	@Override
	public ReturnCode abortWriteObjectPart(final String cloudPath, final String key, final String uploadId) {
		return new Op<ReturnCode>() {
			@Override
			public ReturnCode callOp(S3Client c) {
				return ProviderS3Retry.super.abortWriteObjectPart(c, cloudPath, key, uploadId);
			}

			@Override
			DoRetryResponse doRetry(ReturnCode value) {
				return doRetryReturnCode(value);
			} }.run();
	}

	@Override
	public UploadResult completeWriteObjectPart(final String cloudPath, final String key, final String uploadId,
			final ArrayList<String> eTag) {
		return new Op<UploadResult>() {
			@Override
			public UploadResult callOp(S3Client c) {
				return ProviderS3Retry.super.completeWriteObjectPart(c, cloudPath, key, uploadId, eTag);
			}

			@Override
			DoRetryResponse doRetry(UploadResult result) {
				return doRetryUploadResult(result);
			} }.run();
	}

	@Override
	public UploadResult initiateWriteObjectPart(final String cloudPath, final String key, final String storageClass) {
		return new Op<UploadResult>() {
			@Override
			public UploadResult callOp(S3Client c) {
				return ProviderS3Retry.super.initiateWriteObjectPart(c, cloudPath, key, storageClass);
			}

			@Override
			DoRetryResponse doRetry(UploadResult result) {
				return  doRetryUploadResult(result);
			} }.run();
	}

	@Override
	public UploadResult writeObjectPart(final String cloudPath, final String key, final String uploadId, final ByteBuffer buffer,
			final int partNumber) {
		return new Op<UploadResult>() {
			@Override
			public UploadResult callOp(S3Client c) {
				return ProviderS3Retry.super.writeObjectPart(c, cloudPath, key, uploadId, buffer, partNumber);
			}

			@Override
			DoRetryResponse doRetry(UploadResult result) {
				return doRetryUploadResult(result);
			} }.run();
	}
	
	/**
	 * Only NotConnected, HTTP_503Error, HTTP_Conflict and BadCloudLocation count as retryable. For
	 * example, HTTP_503Error gives FailedRetry, and HTTP_NotFound falls past the switch to
	 * FailedNoRetry.
	 */
	private DoRetryResponse doRetryReturnCode(ReturnCode rvalue) {
		switch (rvalue) {
		case Success: 
			return DoRetryResponse.SuccessNoRetry;
		case NotConnected:
		case HTTP_503Error:
		case HTTP_Conflict:
		case BadCloudLocation:
			return DoRetryResponse.FailedRetry;
		}		
		return DoRetryResponse.FailedNoRetry;
	}
	
	/**
	 * An upload is retried on the same rule as a plain ReturnCode, applied to its return code.
	 */
	private DoRetryResponse doRetryUploadResult(UploadResult result) {
		return doRetryReturnCode(result.getReturnCodeEnum());
	}
	
	/**
	 * An audit is judged by its return code alone.
	 */
	private DoRetryResponse doRetryAuditResult(AuditResult result) {
		return doRetryReturnCode(result.getReturnCode());
	}
	/**
	 * Expects a non-empty array whose last element is a decimal integer. For example, last element
	 * "503" becomes HTTP_503Error and so FailedRetry, while "200" has no constant, maps to
	 * HTTP_Unknown, and gives FailedNoRetry.
	 */
	private DoRetryResponse doRetryStringArray(String[] result) {
		String resultAsString = result[result.length-1];
		int value = Integer.parseInt(resultAsString);
		return doRetryReturnCode(ReturnCode.lookupHTTPStatus(value));
	}	
}

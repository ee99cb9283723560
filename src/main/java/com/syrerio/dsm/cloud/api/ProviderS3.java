/*
 * Implements the cloud-provider operations against an S3-compatible object store through an
 * S3Client: connecting, verifying credentials, creating and deleting buckets, single-request and
 * multipart writes, ranged reads, metadata audits, deletes and paged listings. Each operation
 * comes as a pair of overloads. One uses the client stored by connect, so connect must succeed
 * first; the other takes an explicit client. SDK and path exceptions are caught and turned by
 * handleException into a ReturnCode, which is returned directly or inside an UploadResult or
 * AuditResult. Request and byte counts build up in the instance's CloudStats. The bucket-creation
 * lock, the per-bucket listing semaphores and the parallel-upload counter are static and shared by
 * every instance.
 */
package com.syrerio.dsm.cloud.api;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ResetException;
import com.amazonaws.SdkClientException;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressEventType;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadResult;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteObjectsResult;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.MultiObjectDeleteException;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.amazonaws.services.s3.transfer.PersistableTransfer;
import com.amazonaws.services.s3.transfer.TransferProgress;
import com.amazonaws.services.s3.transfer.Upload;
import com.amazonaws.services.s3.transfer.internal.S3ProgressListener;
import com.syrerio.dsm.cloud.DSMSystem;
import com.syrerio.dsm.cloud.Natives;
import com.syrerio.dsm.cloud.demote.SPContainerHandler;
import com.syrerio.dsm.cloud.log.Log;
import com.syrerio.dsm.cloud.parse.InvalidCloudPathException;
import com.syrerio.dsm.cloud.parse.S3CloudPath;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The vendor type is set from the endpoint name when it can be. Otherwise it is settled once, from
 * the metadata of the first object read. Only an AWS vendor gets a storage class on writes.
 */
public class ProviderS3 extends AbstractCloudProvider {

	/**
	 * Set by connect and cleared by close. Every overload without a client argument passes this
	 * field on, so those calls need a prior successful connect.
	 */
	private S3Client s3client = null;

	private final String endpoint;

	/**
	 * Per-instance counters of puts, posts, gets, heads, lists, deletes and bytes moved, handed
	 * out by getStats.
	 */
	private final CloudStats cloudStats = new CloudStats();

	/**
	 * Static, so bucket creation is serialized across every ProviderS3 instance in the process,
	 * not just this one.
	 */
	private static final Object BUCKET_CREATE_LOCK = new Object();

	/**
	 * Page size of one listing request. sortedListOfObjects sizes its result list as this plus
	 * two, one slot for the continuation marker and one for the return code.
	 */
	private static final int LIST_MAX_RESULTS = 1000;

	private static final Object SEMAPHORE_CREATE_LOCK = new Object();

	// maximum number of concurrent listings per bucket
	private static final int MAX_LISTING_PERMITS_AVAILABLE = 15;

	/**
	 * One fair semaphore per bucket name. getBucketSemaphore creates it on demand, and a lister
	 * removes it when it finds all permits free.
	 */
	private static final Map<String, Semaphore> LISTING_SEMAPHORES = new ConcurrentHashMap<>();

	/**
	 * Used by retryDelay when the CloudRetryAfterFailure option is not set.
	 */
	private static final int DEFAULT_RETRY_DELAY_IN_SECONDS = 60;

	/**
	 * Default for CloudParallelPartUploads: how many file uploads running at once in the process
	 * may use parallel part transfers.
	 */
	private static final int DEFAULT_PARALLEL_PART_UPLOADS = 5;
	
	private static final int DEFAULT_MAX_WAIT_TIME_MS = 600000; // 10 minutes

	/**
	 * Number of doFileUpload calls running at once in the process. It is incremented on entry and
	 * decremented in that method's finally block.
	 */
	private static final AtomicInteger concurrentUploadCount = new AtomicInteger();

	/**
	 * Becomes true once the vendor is settled, either in the constructor or when the first object
	 * read claims detection.
	 */
	private AtomicBoolean isTypeDetectionDone = new AtomicBoolean(false);
	
	/**
	 * Stays Unknown until detection. Only S3_AWS makes isAWS true.
	 */
	private CloudVendor hardwareType = CloudVendor.Unknown;

	/**
	 * S3 Cloud Provider. Factory class should check whether this is the config
	 * and you should be calling this constructor.
	 * 
	 * @param endpoint
	 *            - the S3 endpoint to connect to
	 */
	public ProviderS3(final String endpoint) {
		this.endpoint = endpoint;
		// An endpoint containing amazonaws, or the exact word amazon, marks the vendor as AWS up
		// front, and metadata-based detection is skipped.
		if (endpoint.contains("amazonaws") || endpoint.equals("amazon")) {
			isTypeDetectionDone.set(true);
			hardwareType = CloudVendor.S3_AWS;
		}
	}

	@Override
	public ReturnCode verifyCredentials(final String id, final String password,
			final String bucketName, ValidateCloudAction action) {
		return verifyCredentials(this.s3client, id, password, bucketName, action);
	}

	/**
	 * With a null client, this connects from id and password and closes that connection before
	 * returning. A given client is used and left open. A missing bucket gives BucketNameAvailable
	 * in test-only mode, createContainer's code in create mode, and Success for any other action.
	 * An existing bucket gets checkBucketPermissions' code.
	 */
	public ReturnCode verifyCredentials(final S3Client s3c, final String id, final String password,
			final String bucketName, ValidateCloudAction action) {
		final String METHOD = "verifyCredentials";
		ReturnCode rc = ReturnCode.Success;
		S3Client tempClient = s3c;
		Log.entry(this, METHOD, "id: " + id + " bucketName : " + bucketName);
		// Without a caller's client, a connection is opened from the given credentials and closed
		// before return, so this instance ends with no client. A failed connect gives its code.
		if (tempClient == null) {
			rc = connect(id, password);
			if (rc != ReturnCode.Success) {
				Log.exit(this, METHOD, rc);
				return rc;
			}
			tempClient = this.s3client;
		}
		try {
			// Called only for its side effect. Bad credentials raise an exception here, which
			// becomes a return code before any bucket is touched.
			tempClient.getS3AccountOwner();
			// bucket(s) could exist but the user might not have
			// permissions on any.
			if (!tempClient.doesBucketExist(bucketName)) {
				if (action == ValidateCloudAction.ValidateCloudTestOnly) {
					rc = ReturnCode.BucketNameAvailable;
				} else if (action == ValidateCloudAction.ValidateCloudCreateBucket) {
					// The testcntr subdirectory makes createContainer's permission probe run under
					// a prefix rather than at the bucket root.
					rc = createContainer(bucketName + "/testcntr");
				}
			} else {
				rc = checkBucketPermissions(bucketName + "/testcntr");
			}
		} catch (final AmazonServiceException e) {
			rc = handleException(e);
		} catch (final AmazonClientException e) {
			rc = handleException(e);
		}
		// Only the connection opened above is closed, so a caller-supplied client remains usable.
		if (s3c == null) {
			close();
		}
		Log.exit(this, METHOD, rc);
		return rc;
	}

	/**
	 * @param cloudPath
	 *            The complete bucket name/subdirectory structure
	 * @return The return code signaling any fault conditions
	 */
	private ReturnCode checkBucketPermissions(final String cloudPath) {
		final String valueData = "Test data";
		ByteBuffer buffer = ByteBuffer.wrap(valueData.getBytes());
		// An empty header, so the probe object holds only the nine test-data bytes.
		final ByteBuffer header = ByteBuffer.wrap("".getBytes());
		String[] sortedList;
		ReturnCode rc;
		String objName = "testobject";
		int iter = 0;
		sortedList = sortedListOfObjects(cloudPath, null);
		// Last entry in list is the error code
		rc = ReturnCode.lookupHTTPStatus(Integer.parseInt(sortedList[sortedList.length - 1]));
		// These three codes are accepted here as a listing that was not refused for permissions.
		if (rc == ReturnCode.Success || rc == ReturnCode.PrefixBasedListingNotSupported
				|| rc == ReturnCode.MoreResults) {
			// Tries testobject, then testobject0, testobject1 and so on until a HEAD finds
			// nothing. For example, if testobject and testobject0 both exist, testobject1 is used.
			while ((rc = auditObject(cloudPath, objName, null).getReturnCode()) == ReturnCode.Success) {
				// We want a test object that doesn't exist already
				objName = "testobject" + iter++;
			}
			// We want the scenario where the object isn't there
			if (rc == ReturnCode.ObjectMissing) {
				String [] names = {objName};
				// Deleting a name that is absent tests delete permission without touching real
				// data, since S3 does not report deleting an absent key as an error.
				rc = deleteObjects(cloudPath, names);
				if (rc == ReturnCode.Success) {
					buffer = ByteBuffer.wrap(valueData.getBytes());
					rc = writeObject(cloudPath, objName, header, buffer, null);
					if (rc == ReturnCode.Success) {
						// readObject clears and refills this same buffer. Its nine-byte capacity
						// matches the nine-byte range requested below.
						buffer.rewind();
						// Passing false keeps SPContainerHandler.add from being called for the
						// probe object.
						rc = readObject(cloudPath, objName, buffer, 0,
								valueData.length(), false);
						if (rc == ReturnCode.Success) {
							// deleteObjects rewrites array entries to full keys in place, so the
							// bare name is restored before each reuse.
							names[0] = objName;
							rc = deleteObjects(cloudPath, names);
							if (rc == ReturnCode.HTTP_Forbidden) {
								rc = ReturnCode.DeleteNotAllowed;
							}
						} else {
							if (rc == ReturnCode.HTTP_Forbidden) {
								rc = ReturnCode.ReadNotAllowed;
							}
							names[0] = objName;
							// Cleanup after a failed read. Its result is ignored, so the read
							// failure code is the one returned.
							deleteObjects(cloudPath, names);
						}
					} else if (rc == ReturnCode.HTTP_Forbidden) {
						rc = ReturnCode.WriteNotAllowed;
					}
				} else if (rc == ReturnCode.HTTP_Forbidden) {
					rc = ReturnCode.DeleteNotAllowed;
				}
			} else if (rc == ReturnCode.HTTP_Forbidden) {
				rc = ReturnCode.ReadNotAllowed;
			}
		} else if (rc == ReturnCode.HTTP_Forbidden) {
			rc = ReturnCode.ListNotAllowed;
		}
		return rc;
	}

	@Override
	public ReturnCode connect(final String id, final String password) {
		final String METHOD = "connect";
		Log.entry(this, METHOD, "id: " + id);
		ReturnCode rc = ReturnCode.InternalError;
		try {
			this.s3client = getS3Client(this.endpoint, id, password);
		} catch (InvalidURLException e) {
			rc = ReturnCode.CloudInvalidUrl;
		} catch(IllegalArgumentException e) {
			rc = ReturnCode.NotConnected;
		}
		if (this.s3client != null) {
			this.s3client.connect();
			rc = ReturnCode.Success;
		} else if (rc == ReturnCode.InternalError) {
			rc = ReturnCode.NotConnected;
		}
		Log.exit(this, METHOD, rc);
		return rc;
	}

	/**
	 * Protected, so a subclass can return a different client without changing connect.
	 */
	protected S3Client getS3Client(String endpoint, String id, String password) {
		return S3Client.getS3Client(endpoint, id, password);
	}

	@Override
	public ReturnCode close() {
		if (this.s3client != null) {
			this.s3client.close(false);
			this.s3client = null;
		}
		return ReturnCode.Success;
	}

	@Override
	public ReturnCode createContainer(final String cloudPath) {
		return createContainer(this.s3client, cloudPath);
	}
	
	/**
	 * Parses the path and, under the static lock, creates the bucket if it is absent. Then it
	 * checks permissions on the full path, with one retry. HTTP_NotFound at that point becomes
	 * BadCloudLocation, and 401 or 403 at the end become BucketNameNotAuthorized.
	 */
	public ReturnCode createContainer(final S3Client s3c, final String cloudPath) {
		final String METHOD = "createContainer";
		Log.entry(this, METHOD, cloudPath);
		S3CloudPath cp = null;
		ReturnCode rc = ReturnCode.Success;
		try {
			cp = new S3CloudPath(cloudPath);
		} catch(InvalidCloudPathException e) {
			rc = handleException(e);
		}
		// Create the bucket synchronously to prevent simultaneous
		// threads from trying to create the same bucket.
		if (rc == ReturnCode.Success) {
			synchronized (BUCKET_CREATE_LOCK) {
				try {
					// The existence check and the create both run inside the lock, so two threads
					// cannot both see the bucket missing and both create it.
					if (!s3c.doesBucketExist(cp.getBucketName())) {
						try {
							int attempt = 0;
							// With default options, a create is followed by a 60-second sleep in
							// retryable. If the code was HTTP_NotFound or HTTP_MovedPermanently, a
							// second create runs and retryable sleeps again before stopping. So
							// every create attempt costs a delay, and at most two creates run.
							do {
								try {
									s3c.createBucket(cp.getBucketName());
									this.cloudStats.incrementPutCount();
								} catch (final AmazonServiceException e) {
									rc = handleBucketCreationException(e,
											cp.getBucketName());
								} catch (final AmazonClientException | IllegalArgumentException e) {
									rc = handleException(e);
								}
								++attempt;
							} while (retryable(attempt, rc,
									Originator.BUCKET_CREATION, true));
						} catch (final InterruptedException e) {
							rc = handleException(e);
						}
					}
				} catch (final AmazonServiceException e) {
					rc = handleBucketCreationException(e, cp.getBucketName());
				} catch (final AmazonClientException e) {
					rc = handleException(e);
				}
			}
		}
		// A bucket still not found after creation is reported as a bad
		// cloud location. Otherwise, check bucket permissions
		if (rc == ReturnCode.HTTP_NotFound) {
			rc = ReturnCode.BadCloudLocation;
		}
		if (rc == ReturnCode.Success) {
			try {
				int attempt = 0;
				do {
					rc = checkBucketPermissions(cloudPath);
					// Mapping ContainerNotFoundException to HTTP_MovedPermanently makes it
					// retryable. The check runs at most twice, with a delay only before the second
					// try.
					if (rc == ReturnCode.ContainerNotFoundException) {
						rc = ReturnCode.HTTP_MovedPermanently;
					}
					++attempt;
				} while (retryable(attempt, rc, Originator.PERMISSIONS_CHECK,
						false));

			} catch (final InterruptedException e) {
				rc = handleException(e);
			}
		}
		if (rc == ReturnCode.HTTP_Unauthorized
				|| rc == ReturnCode.HTTP_Forbidden) {
			rc = ReturnCode.BucketNameNotAuthorized;
		}
		Log.exit(this, METHOD, rc);
		return rc;
	}
	
	/**
	 * Treats bucket-already-exists, already-owned and any 403 from creation as Success, leaving
	 * the permission check to decide. Other errors go through handleException.
	 */
	private ReturnCode handleBucketCreationException(
			final AmazonServiceException e, final String bucketName) {
		final String METHOD = "handleBucketCreationException";
		if (e.getErrorCode().equals("BucketAlreadyExists")
				|| e.getErrorCode().equals("BucketAlreadyOwnedByYou")
				|| e.getStatusCode() == ReturnCode.HTTP_Forbidden.getValue()) {
			Log.trace(this, METHOD, "Resetting error code to Success:"
					+ e.getErrorMessage());
			return ReturnCode.Success;
		}
		return handleException(e);
	}

	@Override
	public ReturnCode deleteContainer(final String cloudPath) {
		return deleteContainer(this.s3client, cloudPath);
	}

	/**
	 * The bucket is only removed when the enable.test system property is set. Otherwise a delete
	 * is still counted and Success returned. A NoSuchBucket error also counts as Success.
	 */
	public ReturnCode deleteContainer(final S3Client s3c, final String cloudPath) {
		final String METHOD = "deleteContainer";
		Log.entry(this, METHOD, cloudPath);
		ReturnCode rc = ReturnCode.InternalError;
		try {
			// bucket will be deleted only if the required properties are set
			final S3CloudPath cp = new S3CloudPath(cloudPath);
			if (System.getProperty("enable.test") != null) {
				s3c.deleteBucket(cp.getBucketName());
			}
			this.cloudStats.incrementDeleteCount();
			rc = ReturnCode.Success;
		} catch (final AmazonServiceException e) {
			if ("NoSuchBucket".equals(e.getErrorCode())) {
				Log.trace(this, METHOD,
						"The bucket does not exist, treat delete as success.");
				rc = ReturnCode.Success;
			} else {
				rc = handleException(e);
			}

		} catch (final InvalidCloudPathException e) {
			rc = handleException(e);
		}
		Log.exit(this, METHOD, rc);
		return rc;
	}

	@Override
	public ReturnCode deleteLargeObjects(final String cloudConstruct,
			final String[] objectNames) {
		return deleteLargeObjects(this.s3client, cloudConstruct, objectNames);
	}
	
	/**
	 * Sends one multi-object delete using cloudConstruct as the bucket name and the names exactly
	 * as given, with no subdirectory prefix. Only the first error in a MultiObjectDeleteException
	 * decides the code: AccessDenied gives HTTP_Forbidden, and anything else goes through
	 * handleException, with the remaining errors traced.
	 */
	public ReturnCode deleteLargeObjects(final S3Client s3c, final String cloudConstruct,
			final String[] objectNames) {
		final String METHOD = "deleteLargeObjects";
		Log.entry(this, METHOD, "%s delete %d objects", cloudConstruct,
				objectNames.length);
		ReturnCode rc = ReturnCode.InternalError;
		try {
			final DeleteObjectsRequest request = new DeleteObjectsRequest(
					cloudConstruct).withKeys(objectNames);
			final DeleteObjectsResult results = s3c.deleteObjects(request);
			// Counts only the objects the service reports as deleted, not the number requested.
			this.cloudStats.incrementDeleteCount(results.getDeletedObjects()
					.size());
			rc = ReturnCode.Success;
		} catch (final AmazonServiceException e) {
			if ("NoSuchBucket".equals(e.getErrorCode())) {
				Log.trace(this, METHOD,
						"The bucket does not exist, treat delete as success.");
				rc = ReturnCode.Success;
			} else if (e instanceof MultiObjectDeleteException) {
				// Extract the first delete error exception and continue
				// checking whether we count that as an error or not.
				final List<MultiObjectDeleteException.DeleteError> deleteErrorList = ((MultiObjectDeleteException) e)
						.getErrors();
				if (deleteErrorList != null && deleteErrorList.size() != 0) {
					if (deleteErrorList.get(0).getCode().equals("AccessDenied")) {
						rc = ReturnCode.HTTP_Forbidden;
					} else {
						rc = handleException(e);
						Log.ffdc(this, METHOD,
								"First delete error: "
										+ deleteErrorList.get(0).getMessage());
						for (int i = 1; i < deleteErrorList.size(); ++i) {
							Log.trace(this, METHOD,
									"Delete error " + i + ":"
											+ deleteErrorList.get(i)
													.getMessage());
						}
					}
				} else {
					Log.ffdc(this, METHOD,
							"Unexpected empty delete list from MultiObjectDeleteException.");
					rc = handleException(e);
				}
			} else {
				rc = handleException(e);
			}
		} catch (final AmazonClientException e) {
			rc = handleException(e);
		}
		Log.exit(this, METHOD, rc);
		return rc;
	}

	@Override
	public ReturnCode writeObject(final String cloudPath, final String key,
			final ByteBuffer header, final ByteBuffer buffer, final String storageClass) {
		return writeObject(this.s3client, cloudPath, key, header, buffer, storageClass);
	}

	/**
	 * Joins header and buffer into one stream, so the header bytes come before the body in a
	 * single object whose length is taken from the combined stream. Unlike writeBuffer, there is
	 * no retry here.
	 */
	public ReturnCode writeObject(final S3Client s3c, final String cloudPath, final String key,
			final ByteBuffer header, final ByteBuffer buffer, final String storageClass) {
		final String METHOD = "writeObject";
		Log.entry(this, METHOD, "%s %s", cloudPath, key);
		try {
			final S3CloudPath cp = new S3CloudPath(cloudPath);
			final String cloudKey = cp.getFullKey(key);
			final DualByteBufferInputStream stream = new DualByteBufferInputStream(
					header, buffer);
			stream.rewind();
			final UploadResult result = writeObjectFromStream(s3c,
					cp.getBucketName(), cloudKey, stream, stream.length(), storageClass);
			return result.getReturnCodeEnum();
		} catch (final InvalidCloudPathException e) {
			return handleException(e);
		} finally {
			Log.exit(this, METHOD);
		}
	}

	@Override
	public UploadResult writeBuffer(final String cloudPath, final String key,
			final ByteBuffer buffer, final String storageClass) {
		return writeBuffer(this.s3client, cloudPath, key, buffer, storageClass);
	}
	
	/**
	 * Uploads the whole buffer from position zero. It retries once, after retryDelay, only when
	 * the first try reports ContainerNotFoundException.
	 */
	public UploadResult writeBuffer(final S3Client s3c, final String cloudPath, final String key,
			final ByteBuffer buffer, final String storageClass) {
		final String METHOD = "writeBuffer";
		Log.entry(this, METHOD, cloudPath);
		UploadResult result = new UploadResult(ReturnCode.InternalError);
		try {
			final S3CloudPath cp = new S3CloudPath(cloudPath);
			final String cloudKey = cp.getFullKey(key);
			int attempt = 0;
			do {
				if (attempt > 0) {
					retryDelay(key, attempt);
				}
				++attempt;
				// Rewinding on every attempt restarts from byte zero and ignores any earlier
				// position. For example, a buffer with limit 8192 uploads 8192 bytes each time.
				buffer.rewind();
				final long length = buffer.remaining();
				@SuppressWarnings("resource")
				final InputStream stream = new ByteBufferInputStream(buffer);
				result = writeObjectFromStream(s3c, cp.getBucketName(), cloudKey, stream, length, storageClass);
			} while (shouldRetry(attempt, result));
		} catch (InvalidCloudPathException | InterruptedException e) {
			result.setReturnCode(handleException(e));
		}
		Log.exit(this, METHOD);
		return result;
	}

	/**
	 * True only after the first attempt and only for ContainerNotFoundException, so callers make
	 * at most two attempts.
	 */
	private boolean shouldRetry(int attempt, final UploadResult result) {
		return ((attempt < 2) && (result.getReturnCodeEnum() == ReturnCode.ContainerNotFoundException));
	}

	/**
	 * Retries only on attempt 1 and only for HTTP_NotFound or HTTP_MovedPermanently, sleeping
	 * first. With alwaysDelay it also sleeps when it declines, so the caller pauses even after a
	 * success. InterruptedException from the sleep goes to the caller.
	 */
	private boolean retryable(int attempt, ReturnCode returnCode,
			Originator originator, boolean alwaysDelay)
			throws InterruptedException {
		final String METHOD = "retryable";
		Log.entry(this, METHOD, "Checking if retryable return code.");
		boolean shouldRetry = ((attempt <= 1) && (returnCode == ReturnCode.HTTP_NotFound || returnCode == ReturnCode.HTTP_MovedPermanently));
		Log.trace(this, METHOD, "Retryable: " + shouldRetry);
		Log.trace(this, METHOD, "Always Delay: " + alwaysDelay);
		if (shouldRetry) {
			Log.ffdc(this, METHOD, "Got a retryable error from " + originator
					+ "...");
			retryDelay(originator.name(), attempt);
			// We should retry
			return shouldRetry;
		} else if (alwaysDelay) {
			retryDelay(originator.name(), attempt);
		}
		return shouldRetry;
	}

	/**
	 * A single PUT of contentLength bytes as application/octet-stream. The storage class is sent
	 * only for AWS and only when non-empty. A NoSuchKey error code is reported as
	 * ContainerNotFoundException so the callers' retry rule can act on it.
	 */
	private UploadResult writeObjectFromStream(final S3Client s3c, final String bucketName,
			final String cloudKey, final InputStream stream,
			final long contentLength, final String storageClass) {
		final String METHOD = "writeObjectFromStream";
		Log.entry(this, METHOD, "%s %s contentLength = %d, %s", bucketName, cloudKey,
				contentLength, storageClass);
		UploadResult result = new UploadResult(ReturnCode.InternalError);
		try {
			final ObjectMetadata metaData = new ObjectMetadata();
			metaData.setContentLength(contentLength);
			metaData.setContentType("application/octet-stream");
			final PutObjectRequest request = new PutObjectRequest(bucketName,
					cloudKey, stream, metaData);
			if (isAWS() && storageClass != null && !storageClass.isEmpty()) {
				request.setStorageClass(storageClass);
			}
			// The SDK can rewind the stream for a retry only within the read limit, so the limit
			// is set one byte past the body. For example, 4096 bytes gives 4097. Lengths of
			// Integer.MAX_VALUE or more keep the maximum, because the int cast would overflow.
			int readLimit = Integer.MAX_VALUE;
			if (contentLength < readLimit) {
				readLimit = (int) contentLength + 1;
			}
			request.getRequestClientOptions().setReadLimit(readLimit);
			final PutObjectResult putResult = s3c.putObject(request);
			this.cloudStats.incrementPutCount();
			this.cloudStats.addBytesSent(contentLength);
			Log.trace(this, METHOD, "eTag = %s", putResult.getETag());
			// On success the result carries the key, length, ETag and bucket.
			result = new UploadResult(ReturnCode.Success,
					cloudKey, contentLength, putResult.getETag(), bucketName);
		} catch (final AmazonServiceException e) {
			if (e.getErrorCode().equals("NoSuchKey")) {
				Log.trace(this, METHOD,
						"The bucket does not exist, setting rc to ContainerNotFoundException.");
				result.setReturnCode(ReturnCode.ContainerNotFoundException);
			} else {
				result.setReturnCode(handleException(e));
			}
		} catch (final AmazonClientException e) {
			result.setReturnCode(handleException(e));
		}
		Log.exit(this, METHOD, result.toString());
		return result;
	}

	@Override
	public ReturnCode readObject(final String cloudPath, final String key,
			final ByteBuffer buffer, final long offset, final long length) {
		return readObject(this.s3client, cloudPath, key, buffer, offset, length, true);
	}

	public ReturnCode readObject(final S3Client s3c, final String cloudPath, final String key,
			final ByteBuffer buffer, final long offset, final long length) {
		return readObject(s3c, cloudPath, key, buffer, offset, length, true);
	}
	
	@Override
	public ReturnCode readObject(final String cloudPath, final String key,
			final ByteBuffer buffer, final long offset, final long length, final boolean updateCntrInfo) {
		return readObject(this.s3client, cloudPath, key, buffer, offset, length, updateCntrInfo);
	}

	/**
	 * Reads the inclusive byte range from offset to offset+length-1 into the buffer one byte at a
	 * time, then flips it so position 0 to limit holds the bytes read. For example, offset 1024
	 * and length 512 requests bytes 1024 to 1535. Data beyond the buffer's capacity raises
	 * BufferOverflowException, which is reported as InternalError.
	 */
	public ReturnCode readObject(final S3Client s3c, final String cloudPath, final String key,
			final ByteBuffer buffer, final long offset, final long length, final boolean updateCntrInfo) {
		final String METHOD = "readObject";
		Log.entry(this, METHOD, "%s %s %d %d", cloudPath, key, offset, length);
		ReturnCode rc = ReturnCode.InternalError;
		Log.trace(this, METHOD, "Input buffer size: %d.", buffer.capacity());
		long bytesRead = 0;
		BufferedInputStream inStream = null;
		S3Object obj = null;

		try {
			final S3CloudPath cp = new S3CloudPath(cloudPath);
			final String fullKey = cp.getFullKey(key);
			Log.trace(this, METHOD, "Reading for key %s in bucket %s.", fullKey,
					cp.getBucketName());
			final GetObjectRequest rangeObjectRequest = new GetObjectRequest(
					cp.getBucketName(), fullKey);

			rangeObjectRequest.setRange(offset, offset + length - 1);
			// log in terms of the bytes that you want (inclusive)
			Log.trace(this, METHOD, "Ranged read from %d to %d...",
					rangeObjectRequest.getRange()[0],
					rangeObjectRequest.getRange()[1]);
			obj = s3c.getObject(rangeObjectRequest);
			// Record the container and its storage class only when requested
			if (updateCntrInfo) {
				// Records cloudPath/key with the object's storage class. The permission probe
				// passes false to skip this.
				SPContainerHandler.add(
						new StringBuilder(cloudPath).append("/").append(key)
								.toString(), CloudStorageClass
								.getCloudStorageClass(obj.getObjectMetadata()
										.getStorageClass()));
			}
			// compareAndSet lets only the first reader inspect metadata. For AWS endpoints the
			// constructor already set the flag, so this never runs for them.
			if (isTypeDetectionDone.compareAndSet(false, true)) {
				detectAndSetObjectStorageType(obj.getObjectMetadata());
			}
			/*
			 * get a handle to the stream containing the contents of the object
			 * from the cloud
			 */
			inStream = new BufferedInputStream(obj.getObjectContent());
			// clear discards any earlier content, so the read starts at position 0 and is bounded
			// by the buffer's capacity.
			buffer.clear();
			// read in all the contents of the object into the buffer one
			// byte at a time
			int data = inStream.read();
			while (data > -1) {
				buffer.put((byte) data);
				data = inStream.read();
				bytesRead++;
			}
			buffer.flip();
			Log.trace(this, METHOD, "Bytes Read: %d.", bytesRead);
			// Assertions are disabled unless the JVM enables them. Then a short read still returns
			// Success, and the flipped limit shows the real count.
			assert (length == bytesRead) : "We didn't read the chunk length!";
			this.cloudStats.incrementGetCount();
			this.cloudStats.addBytesReceived(bytesRead);
			rc = ReturnCode.Success;
		} catch (final AmazonClientException | IOException
				| InvalidCloudPathException | BufferOverflowException e) {
			rc = handleException(e);
		} finally {
			try {
				// obj is assigned before inStream, so obj is closed only when its content stream
				// was opened.
				if (inStream != null) {
					inStream.close();
					obj.close();
				}
			} catch (final IOException e) {
				Log.exception(this, METHOD, e);
			}
		}
		Log.exit(this, METHOD, rc);
		return rc;

	}

	@Override
	public AuditResult auditObject(final String cloudPath, final String key, final String eTag) {
		return auditObject(this.s3client, cloudPath, key, eTag);
	}
	
	/**
	 * Issues a HEAD request and stores the metadata in the result. A given eTag that differs from
	 * the stored one gives ObjectDamaged, and a null eTag skips the comparison. A 404 gives
	 * ObjectMissing, which checkBucketPermissions relies on to find an unused name.
	 */
	public AuditResult auditObject(final S3Client s3c, final String cloudPath, final String key, final String eTag) {
		final String METHOD = "auditObject";
		Log.entry(this, METHOD, cloudPath + " " + key);
		AuditResult result = new AuditResult(ReturnCode.InternalError);
		try {
			final S3CloudPath cp = new S3CloudPath(cloudPath);
			final String fullKey = cp.getFullKey(key);
			final ObjectMetadata obj = s3c.getObjectMetadata(cp.getBucketName(),
					fullKey);
			result.setObjectMetadata(obj);
			this.cloudStats.incrementHeadCount();
			if (eTag != null && !eTag.equals(obj.getETag())) {
				result.setReturnCode(ReturnCode.ObjectDamaged);
			} else {
				result.setReturnCode(ReturnCode.Success);
			}
		} catch (final InvalidCloudPathException e) {
			result.setReturnCode(handleException(e));
		} catch (final AmazonServiceException e) {
			if (e.getStatusCode() == ReturnCode.HTTP_NotFound.getValue()) {
				result.setReturnCode(ReturnCode.ObjectMissing);
			} else {
				result.setReturnCode(handleException(e));
			}
		} catch (final AmazonClientException e) {
			result.setReturnCode(handleException(e));
		}
		Log.exit(this, METHOD, result.toString());
		return result;
	}

	@Override
	public ReturnCode deleteObjects(final String cloudPath,
			final String[] keys, int minAgeInDays) {
		return deleteObjects(this.s3client, cloudPath, keys, minAgeInDays);
	}
	
	@Override
	public ReturnCode deleteObjects(final String cloudPath,
			final String[] keys) {
		return deleteObjects(this.s3client, cloudPath, keys, 0);
	}
	
	/**
	 * Rewrites every entry of keys to its full key in place, and callers see that afterwards. A
	 * single key uses a plain delete and honors minAgeInDays. Several keys go in one multi-object
	 * delete, where minAgeInDays is not applied.
	 */
	public ReturnCode deleteObjects(final S3Client s3c, final String cloudPath,
			final String[] keys, int minAgeInDays ) {
		final String METHOD = "deleteObjects";
		Log.entry(this, METHOD, "%s delete %d objects", cloudPath,
				keys.length);
		ReturnCode rc = ReturnCode.InternalError;
		ObjectMetadata metaData = null;
		try {
			final S3CloudPath cp = new S3CloudPath(cloudPath);
			for (int i = 0; i < keys.length; i++) {
				keys[i] = cp.getFullKey(keys[i]);
			}
			if (keys.length == 1) {
				// The HEAD is made only for a positive age. A minAgeInDays of zero skips both the
				// HEAD and the age test.
				if (minAgeInDays > 0) {
					metaData = s3c
							.getObjectMetadata(cp.getBucketName(), keys[0]);
					this.cloudStats.incrementHeadCount();
				}
				// When a minimum age is given, only delete objects older than it
				if (minAgeInDays == 0 || (System.currentTimeMillis()
						- metaData.getLastModified().getTime() > TimeUnit.MILLISECONDS
						.convert(minAgeInDays, TimeUnit.DAYS))) {
					final DeleteObjectRequest request = new DeleteObjectRequest(
							cp.getBucketName(), keys[0]);
					s3c.deleteObject(request);
					this.cloudStats.incrementDeleteCount(1);
				} else {
					Log.ffdc(this, METHOD, "Did not delete object "
							+ keys[0] + " at " + cloudPath
							+ " because it was not " + minAgeInDays
							+ " days old.");
				}
			} else {
				final DeleteObjectsRequest request = new DeleteObjectsRequest(
						cp.getBucketName()).withKeys(keys);
				final DeleteObjectsResult results = s3c.deleteObjects(request);
				this.cloudStats.incrementDeleteCount(results
						.getDeletedObjects().size());
			}
			rc = ReturnCode.Success;
		} catch (final InvalidCloudPathException e) {
			rc = handleException(e);
		} catch (final AmazonServiceException e) {
			if ("NoSuchBucket".equals(e.getErrorCode())) {
				Log.trace(this, METHOD,
						"The bucket does not exist, treat delete as success.");
				rc = ReturnCode.Success;
			} else if (e instanceof MultiObjectDeleteException) {
				// Extract the first delete error exception and continue
				// checking whether we count that as an error or not.
				final List<MultiObjectDeleteException.DeleteError> deleteErrorList = ((MultiObjectDeleteException) e)
						.getErrors();
				// Same rule as deleteLargeObjects: only the first reported error picks the code.
				if (deleteErrorList != null && deleteErrorList.size() != 0) {
					if (deleteErrorList.get(0).getCode().equals("AccessDenied")) {
						rc = ReturnCode.HTTP_Forbidden;
					} else {
						rc = handleException(e);
						Log.ffdc(this, METHOD,
								"First delete error: "
										+ deleteErrorList.get(0).getMessage());
						for (int i = 1; i < deleteErrorList.size(); ++i) {
							Log.trace(this, METHOD,
									"Delete error "
											+ i
											+ ":"
											+ deleteErrorList.get(i)
													.getMessage());
						}
					}
				} else {
					Log.ffdc(this, METHOD,
							"Unexpected empty delete list from MultiObjectDeleteException.");
					rc = handleException(e);
				}
			} else {
				rc = handleException(e);
			}
		} catch (final AmazonClientException e) {
			rc = handleException(e);
		}
		Log.exit(this, METHOD, rc);
		return rc;
	}

	@Override
	public CloudStats getStats() {
		return this.cloudStats;
	}

	@Override
	public String[] sortedListOfObjects(final String cloudPath,
			final String initialMarker) {
		return sortedListOfObjects(this.s3client, cloudPath, initialMarker);
	}
	
	/**
	 * Returns one page of at most 1000 names after initialMarker. A subdirectory prefix is
	 * stripped and names over 100 characters are dropped. If more results remain, the next marker
	 * follows the names, and the last element is always the ReturnCode value as text. For example,
	 * three names with more pending give five elements; an error gives one.
	 */
	public String[] sortedListOfObjects(final S3Client s3c, final String cloudPath,
			final String initialMarker) {
		final String METHOD = "sortedListOfObjects";
		ReturnCode rc = ReturnCode.InternalError;
		String marker = null;
		String bucketName = null;
		String subdirName = null;
		ObjectListing currentListing = null;
		Semaphore listingPermits = null;
		boolean permitAcquired = false;
		int attempts = 0;
		Log.entry(this, METHOD);
		// 1002 slots: 1000 names, plus the marker, plus the return code.
		final ArrayList<String> objectList = new ArrayList<>(1002);
		try {
			final S3CloudPath cp = new S3CloudPath(cloudPath);
			bucketName = cp.getBucketName();
			subdirName = cp.getSubdir();
			rc = ReturnCode.Success;
		} catch (final InvalidCloudPathException e) {
			rc = handleException(e);
		}
		// Listing by subdirectory prefix requires a name index
		if (rc == ReturnCode.Success && subdirName != null
				&& !subdirName.equals("") && !s3c.isNameIndexEnabled()) {
			rc = ReturnCode.PrefixBasedListingNotSupported;
		}
		if (rc == ReturnCode.Success && bucketName != null
				&& subdirName != null) {
			rc = ReturnCode.InternalError;
			// To ensure the number of active listing has an upper limit.
			while (!permitAcquired && attempts++ < 100) {
				// Fetched again on every try, because another lister may have removed the bucket's
				// entry in the meantime.
				listingPermits = getBucketSemaphore(bucketName);
				try {
					permitAcquired = listingPermits.tryAcquire(120, TimeUnit.SECONDS);
				} catch (final InterruptedException e) {
					rc = handleException(e);
					break;
				}
				if (!permitAcquired) {
					continue;
				}
				try {
					/*
					 * subdirName is not null, if the object is in the bucket
					 * but under a directory. This can be identified by the last
					 * '/' in the key.
					 */
					try {
						final ListObjectsRequest request = new ListObjectsRequest()
								.withBucketName(bucketName)
								.withMarker(initialMarker)
								.withMaxKeys(LIST_MAX_RESULTS);
						if (subdirName != null && !subdirName.equals("")) {
							request.setPrefix(subdirName);
						}
						currentListing = s3c.listObjects(request);
						this.cloudStats.incrementListCount();
					} catch (final AmazonServiceException e) {
						// Older COS implementations don't support
						// name-based indices, indicated by this error code
						if (e.getErrorCode().equals("InvalidArgument")) {
							// Disabling the name index makes later prefixed listings on this
							// client return PrefixBasedListingNotSupported without a request.
							s3c.setNameIndexEnabled(false);
							rc = ReturnCode.PrefixBasedListingNotSupported;
						} else {
							// Rethrown to the outer handler so it is mapped while the finally
							// block still releases the permit.
							throw e;
						}
					}
					if (rc != ReturnCode.PrefixBasedListingNotSupported) {
						rc = ReturnCode.Success;
					}
				} catch (final AmazonServiceException e) {
					// A missing bucket gives Success with no listing, so the result holds only the
					// code.
					if (e.getErrorCode().equals("NoSuchBucket")) {
						Log.trace(this, METHOD,
								"The bucket does not exist, returning empty list.");
						rc = ReturnCode.Success;
						break;
					}
					rc = handleException(e);
				} catch (final AmazonClientException e) {
					rc = handleException(e);
				} finally {
					// Releases first, then tries to take all 15 permits at once without waiting.
					// Success means no other lister holds a permit, so the bucket's entry is
					// dropped and the next lister creates a fresh semaphore.
					listingPermits.release();
					try {
						if (listingPermits
								.tryAcquire(MAX_LISTING_PERMITS_AVAILABLE, 0,
										TimeUnit.SECONDS)) {
							LISTING_SEMAPHORES.remove(bucketName);
						}
					} catch (final InterruptedException e) {
						// no-op
					} catch (final Exception e) {
						rc = handleException(e);
					}
				}
				// Reached after one listing attempt whatever its outcome. Only a timed-out permit
				// wait loops again.
				break;
			}
		}
		if (rc == ReturnCode.Success && currentListing != null) {
			marker = currentListing.getNextMarker();
			for (final S3ObjectSummary objectSummary : currentListing
					.getObjectSummaries()) {
				String keyName = objectSummary.getKey();
				// Strip the subdirectory part of the key
				if (subdirName != null && !subdirName.equals("")) {
					// Keeps only the text after the last slash. For example, key
					// backups/node1/obj42 becomes obj42.
					keyName = keyName.substring(keyName.lastIndexOf('/') + 1);
				}
				if (keyName != null && keyName.length() <= 100) {
					objectList.add(keyName);
				}
			}
			if (marker != null) {
				rc = ReturnCode.MoreResults;
				// Last element indicates more results
				objectList.add(marker);
			}
		}
		// Last element of every list is the return code
		objectList.add("" + rc.getValue());
		Log.exit(this, METHOD, rc);
		return objectList.toArray(new String[objectList.size()]);
	}

	/**
	 * Tracks progress for doFileUpload. Every event refreshes the timestamp used to detect a
	 * stall. Transfer events are logged with a percentage, and part-completed events are counted
	 * for the stats.
	 */
	private static class FileTransferProgressListener implements
			S3ProgressListener {
		private volatile TransferProgress progress = null;
		private final String key;
		private volatile int parts = 0;
		private volatile long lastProgressTimestamp = System.currentTimeMillis();


		public FileTransferProgressListener(final String key) {
			this.key = key;
		}

		/**
		 * Called once the upload has started. Before that, events still refresh the timestamp and
		 * count parts, but byte totals are not logged.
		 */
		public void setTransferProgressObject(final Upload upload) {
			progress = upload.getProgress();
		}

		@Override
		public void progressChanged(ProgressEvent progressEvent) {
			lastProgressTimestamp = System.currentTimeMillis();
			if (progressEvent.getEventType().isTransferEvent()) {
				if (progress != null) {
					final long total = progress.getTotalBytesToTransfer();
					final long transferred = progress.getBytesTransferred();
					// For example, 30 MB of 120 MB gives 25. A zero total gives NaN, which the int
					// cast turns into 0.
					final int percent = (int) ((transferred / (double) total) * 100);
					Log.trace(this, "progressChanged", "%s: Progress %d of %d (%d%%); Event: %s",
							key, transferred, total, percent, progressEvent.getEventType());
				}
				if (progressEvent.getEventType() == ProgressEventType.TRANSFER_PART_COMPLETED_EVENT) {
					this.parts += 1;
				}
			}
		}

		/**
		 * True while the last event is less than time milliseconds old. doFileUpload treats false
		 * as a stalled upload.
		 */
		public boolean isProgressBeingMade(long time) {
			if ((System.currentTimeMillis() - lastProgressTimestamp) < time) {
				return true;
			}
			return false;
		}

	    public int getPartCount() {
			return parts;
		}
		
		@Override
		public void onPersistableTransfer(PersistableTransfer persistableTransfer) {
			// NO-OP
		}
	}

	@Override
	public UploadResult uploadFile(String cloudPath, String key, String filename, long length, long ctlAddress, String storageClass) {
		return uploadFile(this.s3client, cloudPath, key, filename, length, 1, ctlAddress, storageClass);
	}
	
	/**
	 * Repeats doFileUpload, with retryDelay before each repeat, until it succeeds or the
	 * retriesAllowed extra attempts are used up. retriesAllowed 1, as the short overload passes,
	 * allows two attempts.
	 */
	public UploadResult uploadFile(final S3Client s3c, final String cloudPath, final String key,
			final String filename, final long length,
			final int retriesAllowed, final long ctlAddress, final String storageClass) {
		final String METHOD = "uploadFile";
		Log.entry(this, METHOD, "%s, %s, %s, %d", cloudPath, key, filename,  length);
		int attempts = 0;
		UploadResult result = new UploadResult(ReturnCode.InternalError);
		try {
			final S3CloudPath cp = new S3CloudPath(cloudPath);
			while (attempts <= retriesAllowed && !result.isSuccessful()) {
				if (attempts > 0) {
					retryDelay(key, attempts);
				}
				result = doFileUpload(s3c, cp.getBucketName(), cp.getFullKey(key),
						filename, length, ctlAddress, storageClass);
				++attempts;
			}
		} catch (InvalidCloudPathException | InterruptedException e) {
			result.setReturnCode(handleException(e));
		}
		Log.exit(this, METHOD,
				"UploadResult = %s; attempts = %d", result, attempts);
		return result;
	}

	/**
	 * Sleeps for the CloudRetryAfterFailure option in seconds, 60 by default, and logs the retry
	 * afterwards. It is protected, so a subclass may replace the wait.
	 */
	protected void retryDelay(String key, int attempts)
			throws InterruptedException {
		final String METHOD = "retryDelay";
		int delayInSeconds = DSMSystem.getIntOption("CloudRetryAfterFailure",
				DEFAULT_RETRY_DELAY_IN_SECONDS);
		Thread.sleep(delayInSeconds * 1000);
		Log.ffdc(this, METHOD, "Retrying " + key + "; attempts = " + attempts
				+ "; delay = " + delayInSeconds + " seconds");
	}

	/**
	 * A zero control address means there is no cancel handle, so the native check is skipped.
	 */
	private boolean isUploadCanceled(long ctlAddress) {
		if (ctlAddress == 0) {
			return false;
		}
		return Natives.tsmNativeIsUploadCanceled(ctlAddress);
	}

	/**
	 * Starts a managed file upload and polls it every second. It aborts when the native cancel
	 * flag is set or no progress event has arrived within CloudUploadMaxWaitTime milliseconds,
	 * 600000 (ten minutes) by default. On completion it records puts, a post and the bytes sent.
	 * On failure it counts deletes and returns the mapped code.
	 */
	private UploadResult doFileUpload(final S3Client s3c, final String bucket, final String key,
			final String filename, final long length, 
			final long ctlAddress, String storageClass) {

		final String METHOD = "doFileUpload";

		UploadResult result = new UploadResult(ReturnCode.InternalError);

		final int maxParallelUploads = DSMSystem.getIntOption(
				"CloudParallelPartUploads", DEFAULT_PARALLEL_PART_UPLOADS);
		
		final int maxWaitTime = DSMSystem.getIntOption("CloudUploadMaxWaitTime", DEFAULT_MAX_WAIT_TIME_MS);

		final FileTransferProgressListener listener = new FileTransferProgressListener(
				key);
		try {
			// The counter is process-wide. With the default of 5, a sixth upload running at the
			// same time gets useParallelUploads false. The finally block decrements it even when
			// the upload call throws.
			final boolean useParallelUploads = (concurrentUploadCount
					.incrementAndGet() <= maxParallelUploads);
			// Only include storage class info when on AWS. Otherwise pass as null, which
			// is what the call expects.
			if (!isAWS()) {
				storageClass = null;
			}
			@SuppressWarnings("resource")
			final Upload upload = s3c.upload(bucket, key, filename, length,
					listener, this.cloudStats, useParallelUploads,
					storageClass);

			listener.setTransferProgressObject(upload);
			Log.trace(this, METHOD, upload.getDescription());

			boolean cancel = false;

			// A cancel set in one pass ends the loop on the next pass. isDone is checked first
			// below, so an upload that finished in between is still kept.
			while (!upload.isDone()) {
				if (cancel) {
					break;
				}
				Thread.sleep(1000L);
				if (isUploadCanceled(ctlAddress)
						|| !listener.isProgressBeingMade(maxWaitTime)) {
					cancel = true;
				}
			}
			com.amazonaws.services.s3.transfer.model.UploadResult awsResult = null;
			if (upload.isDone()) {
				awsResult = upload.waitForUploadResult();
			} else if (cancel) {
				upload.abort();
				// handleException maps CanceledException to ProcessCanceled.
				throw new CanceledException();
			} else {
				Log.ffdc(this, METHOD,
						"Upload not done and not canceled. " + key);
				return result;
			}

			long bytesUploaded = upload.getProgress()
					.getBytesTransferred();
			if (length != bytesUploaded) {
				Log.trace(this, METHOD,
						"Expected to transfer %d bytes; transferred %d bytes.",
						length, bytesUploaded);
			}
			Log.trace(this, METHOD, "%s complete; parts %d, bytes %d", key,
					listener.getPartCount(), bytesUploaded);
			// Counts parts plus one as puts, and one post. For example, a four-part upload counts
			// five puts.
			this.cloudStats.incrementPutCount(listener.getPartCount() + 1);
			this.cloudStats.incrementPostCount();
			this.cloudStats.addBytesSent(bytesUploaded);
			// When the SDK result names the expected bucket and key, it is wrapped directly.
			// Otherwise the expected bucket and key are kept together with the SDK's ETag.
			if (awsResult.getBucketName().equals(bucket)
					&& awsResult.getKey().equals(key)) {
				result = new UploadResult(ReturnCode.Success, bytesUploaded,
						awsResult);
			} else {
				Log.ffdc(this, METHOD, "AWS result had bucket name "
						+ awsResult.getBucketName() + " key "
						+ awsResult.getKey() + ", not " + bucket + " key "
						+ key + ".");
				result = new UploadResult(ReturnCode.Success, key,
						bytesUploaded, awsResult.getETag(), bucket);
			}
			return result;
		} catch (final AmazonClientException | InterruptedException
				| CanceledException e) {
			result.setReturnCode(handleException(e));
			// Count the parts of the failed upload as deleted
			this.cloudStats.incrementDeleteCount(listener
					.getPartCount() + 1);
			return result;
		} finally {
			concurrentUploadCount.decrementAndGet();
		}
	}

	/**
	 * Double-checked creation: a lock-free lookup first, then a second lookup under
	 * SEMAPHORE_CREATE_LOCK, so concurrent first callers for a bucket share one semaphore.
	 */
	private Semaphore getBucketSemaphore(final String bucketName) {
		Semaphore listingPermits = LISTING_SEMAPHORES.get(bucketName);
		if (listingPermits == null) {
			synchronized (SEMAPHORE_CREATE_LOCK) {
				listingPermits = LISTING_SEMAPHORES.get(bucketName);
				if (listingPermits == null) {
					listingPermits = new Semaphore(
							MAX_LISTING_PERMITS_AVAILABLE, true);
					LISTING_SEMAPHORES.put(bucketName, listingPermits);
				}
			}
		}
		return listingPermits;
	}

	/**
	 * Logs the exception and maps it to a code. AmazonServiceException is tested before
	 * AmazonClientException because it extends it. A 503 becomes lookupHTTPStatus(503) and 301 is
	 * kept, while statuses outside 301 and 400–599 become HTTP_Unknown. Other client exceptions
	 * mean NotConnected, except ResetException.
	 */
	private ReturnCode handleException(final Exception e) {
		// order of checks is important since some exceptions are
		// actually specializations of others
		final String METHOD = "handleException";
		Log.exception(this, METHOD, e);

		if (e instanceof AmazonServiceException) {
			final AmazonServiceException ase = (AmazonServiceException) e;
			final int httpStatus = ase.getStatusCode();
			Log.ffdc(this, METHOD, ase.getClass().getName() + " "
					+ ase.getMessage() + " HTTP Status Code: " + httpStatus);
			if (ase.getRawResponseContent() != null
					&& !ase.getRawResponseContent().isEmpty()) {
				Log.ffdc(this, METHOD, ase.getRawResponseContent());
			}
			// Checked before the status code, so these two messages win whatever the HTTP status.
			if (isVaultTemplateError(ase)) {
				return ReturnCode.NoCloudContainerTemplate;
			}
			if ((httpStatus >= 400 && httpStatus < 600)
					|| httpStatus == 301) {
				return ReturnCode.lookupHTTPStatus(httpStatus);
			}
			return ReturnCode.HTTP_Unknown;
		} else if (e instanceof AmazonClientException) {
			final AmazonClientException ace = (AmazonClientException) e;
			Log.ffdc(this, METHOD, ace.getClass().getName() + " "
					+ ace.getMessage());
			// A failed stream reset is reported as a bad request.
			if (ace instanceof ResetException) {
				return ReturnCode.HTTP_BadRequest;
			}
			return ReturnCode.NotConnected;
		} else if (e instanceof CanceledException) {
			return ReturnCode.ProcessCanceled;
		} else if (e instanceof InvalidCloudPathException) {
			return ReturnCode.InternalError;
		} else if (e instanceof BufferOverflowException) {
			Log.ffdc(this, METHOD,
					"Read more data than buffer capacity.", e);
			return ReturnCode.InternalError;
		} else if (e instanceof IllegalArgumentException) {
			return ReturnCode.IllegalArgument;
		} else if (e instanceof SocketTimeoutException) {
			return ReturnCode.NotConnected;
		}
		Log.ffdc(this, METHOD, "Unexpected exception in ProviderS3. "
				+ e.getClass().getName() + " " + e.getMessage());
		return ReturnCode.InternalError;
	}

	/**
	 * Matches two exact error messages. Any other wording falls through to status mapping.
	 */
	private boolean isVaultTemplateError(AmazonServiceException e) {
		return "A provisioning code must be provided".equals(e.getErrorMessage())
				|| "The provided provisioning code is not accessible from this device".equals(e.getErrorMessage()); 
	}

	/**
	 * A String value under the X-Clv-S3-Version raw metadata key marks the vendor S3_IBM_COS.
	 * Without it the type is left unchanged.
	 */
	private void detectAndSetObjectStorageType(ObjectMetadata objMetadata) {
		final String METHOD = "detectAndSetObjectStorageType";
		Map<String, Object> rawMeta = objMetadata.getRawMetadata();
		Object value = rawMeta.get("X-Clv-S3-Version");
		if (value instanceof String) {
			Log.trace(this, METHOD, "X-Clv-S3-Version is set to %s", value);
			hardwareType = CloudVendor.S3_IBM_COS;
		}
	}
	
	@Override
	public CloudVendor getVendorType() {
		return hardwareType;
	}
	
	@Override
	public UploadResult initiateWriteObjectPart(final String cloudPath, final String key, final String storageClass) {
		return initiateWriteObjectPart(this.s3client, cloudPath, key, storageClass);
	}
	
	/**
	 * Starts a multipart upload and returns its key, bucket and uploadId for the later part and
	 * completion calls. A bad path gives InternalError, and SDK errors go through handleException.
	 */
	public UploadResult initiateWriteObjectPart(final S3Client s3c, final String cloudPath, final String key, final String storageClass) {
		final String METHOD = "initiateWriteObjectPart";
		Log.entry(this, METHOD, "%s, %s", cloudPath, key);
		InitiateMultipartUploadResult results = null;
		ReturnCode rc = ReturnCode.Success;
		UploadResult ur = new UploadResult(ReturnCode.InternalError);
		try {
			final S3CloudPath cp = new S3CloudPath(cloudPath);
			final ObjectMetadata metaData = new ObjectMetadata();
			metaData.setContentType("application/octet-stream");
			InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(
					cp.getBucketName(), cp.getFullKey(key), metaData);
			if (isAWS() && storageClass != null && !storageClass.isEmpty()) {
				request = request.withStorageClass(storageClass);
			}
			results = s3c.initiateMultipartUpload(request);
			ur = new UploadResult(ReturnCode.Success, results.getKey(), results.getBucketName(), results.getUploadId());
		} catch (InvalidCloudPathException e) {
			rc = ReturnCode.InternalError;
		} catch (SdkClientException e) {
			rc = handleException(e);
		} catch (final AmazonClientException e) {
			rc = handleException(e);
		}
		ur.setReturnCode(rc);
		Log.exit(this, METHOD, rc);
		return ur;
	}
	
	@Override
	public UploadResult writeObjectPart(final String cloudPath, final String key, final String uploadId, final ByteBuffer buffer, final int partNumber) {
		return writeObjectPart(this.s3client, cloudPath, key, uploadId, buffer, partNumber);
	}

	/**
	 * Uploads the buffer from position zero as part partNumber of uploadId. It retries once, after
	 * retryDelay, on ContainerNotFoundException. If the SDK returns no part ETag, the result keeps
	 * InternalError.
	 */
	public UploadResult writeObjectPart(final S3Client s3c, final String cloudPath, final String key, final String uploadId, final ByteBuffer buffer, final int partNumber) {
		final String METHOD = "writeObjectPart";
		Log.entry(this, METHOD, "%s, %s, %s", cloudPath, key, uploadId);
		UploadPartResult results = null;
		UploadResult ur = new UploadResult(ReturnCode.InternalError);
		try {
			final S3CloudPath cp = new S3CloudPath(cloudPath);
			UploadPartRequest request = new UploadPartRequest();
			request.setBucketName(cp.getBucketName());
			request.setKey(cp.getFullKey(key));
			request.setUploadId(uploadId);
			request.setPartNumber(partNumber);
			int attempt = 0;
			do {
			if (attempt > 0) {
				retryDelay(key, attempt);
			}
			++attempt;
			buffer.rewind();
			final long length = buffer.remaining();
			@SuppressWarnings("resource")
			final InputStream stream = new ByteBufferInputStream(buffer);
			// A new stream over the rewound buffer on each attempt, so a retry resends the whole
			// part.
			request.setInputStream(stream);
			request.setPartSize(length);
			try {
				results = s3c.uploadPart(request);
				if (results.getPartETag() != null) {
					ur = new UploadResult(ReturnCode.Success, request.getKey(), request.getPartSize(), results.getETag(), request.getBucketName());
				} 
			} catch (final AmazonServiceException e) {
				if (e.getErrorCode().equals("NoSuchKey")) {
					Log.trace(this, METHOD,
							"The bucket does not exist, setting rc to ContainerNotFoundException.");
					ur.setReturnCode(ReturnCode.ContainerNotFoundException);
				} else {
					ur.setReturnCode(handleException(e));
				}
			} catch (SdkClientException e) {
				ur.setReturnCode(handleException(e));
			}
			} while (shouldRetry(attempt, ur));
		} catch (InvalidCloudPathException | InterruptedException e) {
			ur.setReturnCode(handleException(e));
		}
		return ur;
	}
	
	@Override
	public UploadResult completeWriteObjectPart(final String cloudPath, final String key, final String uploadId, final ArrayList<String> eTag) {
		return completeWriteObjectPart(this.s3client, cloudPath, key, uploadId, eTag);
	}
	
	/**
	 * Pairs ETags with part numbers by list position, so eTag must be in part order from part 1.
	 * For example, three ETags become parts 1, 2 and 3. The result reports length 0 and the
	 * completed object's ETag.
	 */
	public UploadResult completeWriteObjectPart(final S3Client s3c, final String cloudPath, final String key, final String uploadId, final ArrayList<String> eTag) {
		final String METHOD = "completeWriteObjectPart";
		Log.entry(this, METHOD, "%s, %s, %s", cloudPath, key, uploadId);
		UploadResult result = new UploadResult(ReturnCode.InternalError);
		final List<PartETag> partETag = new ArrayList<PartETag>();
		try {
			final S3CloudPath cp = new S3CloudPath(cloudPath);
			int partNumber = 1;
			for (String s : eTag) {
				partETag.add(new PartETag(partNumber, s));
				partNumber++;
			}
			CompleteMultipartUploadRequest request = new CompleteMultipartUploadRequest(
					cp.getBucketName(), cp.getFullKey(key), uploadId, partETag);
			CompleteMultipartUploadResult compResult = s3c.completeMultipartUpload(request);
			result = new UploadResult(ReturnCode.Success, cp.getFullKey(key), 0, compResult.getETag(), cp.getBucketName());
		} catch (InvalidCloudPathException e) {
			result.setReturnCode(ReturnCode.InternalError);
		} catch (SdkClientException e) {
			result.setReturnCode(handleException(e));
		} catch (AmazonClientException e) {
			result.setReturnCode(handleException(e));
		}
		Log.exit(this, METHOD,
				"UploadResult = %s; number of parts = %d", result, partETag.size());
		return result;
	}
	
	@Override
	public ReturnCode abortWriteObjectPart(final String cloudPath, final String key, final String uploadId) {
		return abortWriteObjectPart(this.s3client, cloudPath, key, uploadId);
	}
	
	/**
	 * Cancels the multipart upload named by uploadId. A bad path gives InternalError, and SDK
	 * errors are mapped by handleException.
	 */
	public ReturnCode abortWriteObjectPart(final S3Client s3c, final String cloudPath, final String key, final String uploadId) {
		final String METHOD = "abortWriteObjectPart";
		Log.entry(this, METHOD, "%s, %s, %s", cloudPath, key, uploadId);		
		ReturnCode rc = ReturnCode.InternalError;
		try {
			final S3CloudPath cp = new S3CloudPath(cloudPath);
            AbortMultipartUploadRequest request = new AbortMultipartUploadRequest(
            		cp.getBucketName(), cp.getFullKey(key), uploadId);
            s3c.abortMultipartUpload(request);
			rc = ReturnCode.Success;
		} catch (InvalidCloudPathException e) {
			rc = ReturnCode.InternalError;
		} catch (SdkClientException e) {
			rc = handleException(e);
		} catch (AmazonClientException e) {
			rc = handleException(e);
		}
		Log.exit(this, METHOD, rc);
		return rc;
	}
	
	/**
	 * Gates every storage-class setting in this class. It is true only when the vendor is S3_AWS.
	 */
	private boolean isAWS() {
		return hardwareType == CloudVendor.S3_AWS;
	}

}

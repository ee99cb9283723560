/*
 * Gives CloudHandler one contract for every cloud. Subclasses supply the core calls, and the
 * concrete methods route the extended forms back to them: uploadFile loads the file and hands it
 * to writeBuffer, which hands it to writeObject with an empty header. A provider that implements
 * only the abstract methods therefore serves every job, and multipart upload answers
 * HTTP_MethodNotFound until a subclass overrides all four part methods.
 */
package com.syrerio.dsm.cloud.api;

import com.syrerio.dsm.cloud.log.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The operations CloudHandler calls on every provider. Each provider implements the abstract ones;
 * the others have plain defaults built on them, which a provider overrides where its cloud does
 * better.
 */
public abstract class AbstractCloudProvider {

	public abstract ReturnCode verifyCredentials(String id, String password, String bucketName, ValidateCloudAction action);

	public abstract ReturnCode connect(String id, String password);

	public abstract ReturnCode close();

	public abstract ReturnCode createContainer(String cloudPath);

	public abstract ReturnCode deleteContainer(String cloudPath);

	public abstract ReturnCode writeObject(String cloudPath, String key, ByteBuffer header, ByteBuffer buffer, String storageClass);

	public abstract ReturnCode readObject(String cloudPath, String key, ByteBuffer buffer, long offset, long length);

	public abstract AuditResult auditObject(String cloudPath, String key, String eTag);

	public abstract ReturnCode deleteObjects(String cloudPath, String[] keys);

	public abstract CloudStats getStats();

	public abstract String[] sortedListOfObjects(String cloudPath, String initialMarker);

	/**
	 * Reads as readObject does; updateCntrInfo is not used.
	 */
	public ReturnCode readObject(String cloudPath, String key, ByteBuffer buffer, long offset, long length, boolean updateCntrInfo) {
		return readObject(cloudPath, key, buffer, offset, length);
	}

	/**
	 * Deletes as deleteObjects does; minAgeInDays is not used.
	 */
	public ReturnCode deleteObjects(String cloudPath, String[] keys, int minAgeInDays) {
		return deleteObjects(cloudPath, keys);
	}

	public ReturnCode deleteLargeObjects(String cloudConstruct, String[] objectNames) {
		// By default large objects are deleted like any others, through the same deleteObjects
		// call.
		return deleteObjects(cloudConstruct, objectNames);
	}

	/**
	 * Writes the whole buffer, from index 0 to its limit, as the object, with an empty header.
	 */
	public UploadResult writeBuffer(String cloudPath, String key, ByteBuffer buffer, String storageClass) {
		final String METHOD = "writeBuffer";
		Log.entry(this, METHOD, "%s, %s", cloudPath, key);
		// Rewinding makes the upload start at index 0 whatever the caller's position, so remaining
		// then equals the limit; a wrapped 40000-byte array gives length 40000.
		buffer.rewind();
		long length = buffer.remaining();
		ReturnCode rc = writeObject(cloudPath, key, ByteBuffer.allocate(0), buffer, storageClass);
		// The byte count is reported only on success; any other code gives 0, and the eTag slot
		// stays null here.
		UploadResult result = new UploadResult(rc, key, rc == ReturnCode.Success ? length : 0, null, cloudPath);
		Log.exit(this, METHOD, result);
		return result;
	}

	/**
	 * Writes the first length bytes of the file as the object, through writeBuffer. ctlAddress is
	 * not used.
	 */
	public UploadResult uploadFile(String cloudPath, String key, String filename, long length, long ctlAddress, String storageClass) {
		final String METHOD = "uploadFile";
		Log.entry(this, METHOD, "%s, %s, %s, %d", cloudPath, key, filename, length);
		UploadResult result;
		// A missing file raises FileNotFoundException, which is an IOException, so it lands in the
		// catch below as JVM_InternalError; try-with-resources closes the streams on every path.
		try (InputStream in = new LimitedResetableFileInputStream(new FileInputStream(filename), length)) {
			// readAllBytes holds every byte the limited stream gives, up to length, in memory
			// before the write starts.
			result = writeBuffer(cloudPath, key, ByteBuffer.wrap(in.readAllBytes()), storageClass);
		} catch (IOException e) {
			Log.exception(this, METHOD, e);
			result = new UploadResult(ReturnCode.JVM_InternalError);
		}
		Log.exit(this, METHOD, result);
		return result;
	}

	/**
	 * The default reports Unknown; a provider that can tell its vendor overrides this.
	 */
	public CloudVendor getVendorType() {
		return CloudVendor.Unknown;
	}

	/** Multipart uploads are not supported on the cloud: HTTP_MethodNotFound. */
	public UploadResult initiateWriteObjectPart(String cloudPath, String key, String storageClass) {
		return new UploadResult(ReturnCode.HTTP_MethodNotFound);
	}

	/** Multipart uploads are not supported on the cloud: HTTP_MethodNotFound. */
	public UploadResult writeObjectPart(String cloudPath, String key, String uploadId, ByteBuffer buffer, int partNumber) {
		return new UploadResult(ReturnCode.HTTP_MethodNotFound);
	}

	/** Multipart uploads are not supported on the cloud: HTTP_MethodNotFound. */
	public UploadResult completeWriteObjectPart(String cloudPath, String key, String uploadId, ArrayList<String> eTag) {
		return new UploadResult(ReturnCode.HTTP_MethodNotFound);
	}

	/** Multipart uploads are not supported on the cloud: HTTP_MethodNotFound. */
	public ReturnCode abortWriteObjectPart(String cloudPath, String key, String uploadId) {
		return ReturnCode.HTTP_MethodNotFound;
	}
}

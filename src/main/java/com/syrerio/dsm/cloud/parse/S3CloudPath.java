/*
 * Splits a cloud path at its first slash into the bucket and a key prefix, and makes the prefix
 * end in exactly one slash.
 */
package com.syrerio.dsm.cloud.parse;

/**
 * A cloud path "bucket" or "bucket/dir[/...]": the bucket name, and the directory part, which
 * prefixes every key in the bucket.
 */
public class S3CloudPath {

	private final String bucketName;

	/** "" when the path has no directory part, else the directory part ending in '/'. */
	private final String subdir;

	public S3CloudPath(String cloudPath) throws InvalidCloudPathException {
		if (cloudPath == null || cloudPath.isEmpty()) {
			throw new InvalidCloudPathException("The cloud path is null or empty.");
		}
		int slash = cloudPath.indexOf('/');
		if (slash < 0) {
			bucketName = cloudPath;
			subdir = "";
		} else {
			bucketName = cloudPath.substring(0, slash);
			String dir = cloudPath.substring(slash + 1);
			// For example, "bkt/a/b" gives "a/b/", "bkt/a/" keeps "a/", and "bkt/" gives "", so
			// getFullKey("obj") yields "a/b/obj", "a/obj" or "obj".
			subdir = (dir.isEmpty() || dir.endsWith("/")) ? dir : dir + "/";
		}
		// A leading slash, as in "/dir", leaves the bucket empty, and the path is rejected.
		if (bucketName.isEmpty()) {
			throw new InvalidCloudPathException("The cloud path " + cloudPath + " has no bucket name.");
		}
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getSubdir() {
		return subdir;
	}

	/**
	 * @return the key of the object in the bucket: the directory part followed by key
	 */
	public String getFullKey(String key) {
		return subdir + key;
	}
}

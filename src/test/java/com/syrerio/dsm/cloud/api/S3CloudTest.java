/*
 * Drives CloudHandler against an S3-compatible service whose endpoint and credentials are read
 * from the environment. A container path may be "bucket/dir": the part after the bucket becomes a
 * key prefix joined to the object name with a slash. Listings of such a path return names relative
 * to the prefix. Setup connects a handler as "s3" and each test closes it afterwards. Tests that
 * need other endpoints, verification or failover build extra handlers. Some tests also read
 * handler stats, log records from SPContainerHandler, or a system property that changes what
 * deleteContainer does.
 */
package com.syrerio.dsm.cloud.api;

import static com.syrerio.dsm.cloud.api.TestSupport.bytes;
import static com.syrerio.dsm.cloud.api.TestSupport.env;
import static com.syrerio.dsm.cloud.api.TestSupport.rise;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.syrerio.dsm.cloud.demote.SPContainerHandler;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * Every CloudHandler job on the s3 cloud type (ProviderS3, and ProviderS3Retry for url1|url2)
 * against S3Proxy.
 */
class S3CloudTest {

	private static final int SUCCESS = ReturnCode.Success.getValue();
	/**
	 * Read once when the class loads; the failover test joins a second url to this one with "|".
	 */
	private static final String ENDPOINT = env("S3_ENDPOINT");
	private static final String ID = env("S3_ID");
	private static final String KEY = env("S3_KEY");

	private CloudHandler handler;

	@BeforeEach
	void connect() {
		handler = new CloudHandler();
		assertEquals(SUCCESS, handler.connect("s3", ENDPOINT, ID, KEY));
	}

	@AfterEach
	void close() {
		handler.close();
	}

	private int write(String path, String name, String data) {
		return handler.writeObject(path, name, bytes(""), bytes(data), 0);
	}

	private String read(String path, String name, int offset, int length) {
		ByteBuffer buffer = ByteBuffer.allocate(length);
		assertEquals(SUCCESS, handler.readObject(path, name, buffer, offset, length));
		return StandardCharsets.UTF_8.decode(buffer).toString();
	}

	/**
	 * Binds port 0 so the system picks a free port, then closes the socket, so calls to that port
	 * find no listener.
	 */
	private static int closedPort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	void verifyCredentials() throws Exception {
		// nanoTime keeps the bucket name new, which the first BucketNameAvailable assertion needs.
		String bucket = "s3-verify-" + System.nanoTime();
		int testOnly = ValidateCloudAction.ValidateCloudTestOnly.getValue();
		int create = ValidateCloudAction.ValidateCloudCreateBucket.getValue();
		// With the test-only action, an absent bucket is reported as BucketNameAvailable and a
		// present one as SUCCESS. The create action makes the bucket. A wrong key gives
		// HTTP_Forbidden, and a port without a listener gives NotConnected.
		assertEquals(ReturnCode.BucketNameAvailable.getValue(), handler.verifyCredentials("s3", ENDPOINT, ID, KEY, bucket, testOnly));
		assertEquals(SUCCESS, handler.verifyCredentials("s3", ENDPOINT, ID, KEY, bucket, create));
		assertEquals(SUCCESS, handler.verifyCredentials("s3", ENDPOINT, ID, KEY, bucket, testOnly));
		assertEquals(ReturnCode.HTTP_Forbidden.getValue(), handler.verifyCredentials("s3", ENDPOINT, ID, "wrong", bucket, testOnly));
		assertEquals(ReturnCode.NotConnected.getValue(),
				handler.verifyCredentials("s3", "http://127.0.0.1:" + closedPort(), ID, KEY, bucket, testOnly));
		// reachable, but no valid URI for the client
		assertEquals(ReturnCode.CloudInvalidUrl.getValue(), handler.verifyCredentials("s3", ENDPOINT + "/a b", ID, KEY, bucket, testOnly));
		// the connected handler still works through its own provider
		assertEquals(SUCCESS, write(bucket, "after-verify", "x"));
	}

	@Test
	void connectRefusesAMalformedEndpoint() {
		// The space in the host makes connect fail with CloudInvalidUrl; the shared handler is
		// untouched and still closes with SUCCESS.
		assertEquals(ReturnCode.CloudInvalidUrl.getValue(), new CloudHandler().connect("s3", "http://bad host:1", ID, KEY));
		assertEquals(SUCCESS, handler.close());
	}

	@Test
	void createContainerProbesPermissionsAndDeleteContainerDeletesUnderEnableTest() {
		int testOnly = ValidateCloudAction.ValidateCloudTestOnly.getValue();
		// "s3-create/dir" splits into bucket s3-create and prefix dir, and the new container lists
		// as empty.
		assertEquals(SUCCESS, handler.createContainer("s3-create/dir"));
		assertArrayEquals(new String[] { "0" }, handler.sortedListOfObjects("s3-create/dir", null));
		// Without enable.test, deleteContainer reports SUCCESS but leaves the bucket, which the
		// verifier still finds as SUCCESS.
		assertEquals(SUCCESS, handler.deleteContainer("s3-create/dir"));
		CloudHandler verifier = new CloudHandler();
		assertEquals(SUCCESS, verifier.verifyCredentials("s3", ENDPOINT, ID, KEY, "s3-create", testOnly));
		// With enable.test set to true the same call removes the bucket. The property is cleared
		// in finally so other tests see the default.
		System.setProperty("enable.test", "true");
		try {
			assertEquals(SUCCESS, handler.deleteContainer("s3-create/dir"));
		} finally {
			System.clearProperty("enable.test");
		}
		assertEquals(ReturnCode.BucketNameAvailable.getValue(), verifier.verifyCredentials("s3", ENDPOINT, ID, KEY, "s3-create", testOnly));
	}

	@Test
	void writeAndRangedReadUnderADirectoryAndTheContainerRecord() throws Exception {
		// SPContainerHandler's log is captured at DEBUG to catch the record it writes for the
		// container.
		Logger recordLog = (Logger) LoggerFactory.getLogger(SPContainerHandler.class);
		ListAppender<ILoggingEvent> records = new ListAppender<>();
		records.start();
		recordLog.addAppender(records);
		recordLog.setLevel(Level.DEBUG);
		try {
			assertEquals(SUCCESS, handler.createContainer("s3-rw/dir"));
			assertEquals(SUCCESS, handler.writeObject("s3-rw/dir", "obj", bytes("HEAD"), bytes("0123456789"), 0));
			// Reading from the bare bucket with key "dir/obj" returns the same object, which shows
			// how prefix and name are joined.
			assertEquals("HEAD0123456789", read("s3-rw", "dir/obj", 0, 14));
			ByteBuffer buffer = ByteBuffer.allocate(5);
			// The offset counts over header and data, so bytes 6 to 10 of "HEAD0123456789" are
			// "23456".
			assertEquals(SUCCESS, handler.readObject("s3-rw/dir", "obj", buffer, 6, 5, true));
			assertEquals("23456", StandardCharsets.UTF_8.decode(buffer).toString());
			// The record arrives from another thread, so this polls up to 50 × 100 ms = 5 s and
			// stops at the first record.
			for (int i = 0; i < 50 && records.list.isEmpty(); i++) {
				Thread.sleep(100);
			}
			// Exactly one record must name the full path and the storage class S3_STANDARD.
			assertEquals(1, records.list.size());
			assertTrue(records.list.get(0).getFormattedMessage().contains("s3-rw/dir/obj"));
			assertTrue(records.list.get(0).getFormattedMessage().contains("S3_STANDARD"));
		} finally {
			recordLog.detachAppender(records);
			// null makes the logger inherit its level again.
			recordLog.setLevel(null);
		}
	}

	@Test
	void writeBufferAndUploadFileAsOnePutAndInParts(@TempDir Path dir) throws Exception {
		assertEquals(SUCCESS, handler.createContainer("s3-upload"));
		UploadResult written = handler.writeBuffer("s3-upload/dir", "buf", bytes("buffer data"), 0);
		assertEquals(SUCCESS, written.getReturnCode());
		// The bucket-and-key string keeps the directory prefix.
		assertEquals("s3-upload/dir/buf", written.getBucketAndKey());
		assertEquals(11, written.getBytesUploaded());
		assertEquals("buffer data", read("s3-upload/dir", "buf", 0, 11));

		Path small = dir.resolve("small");
		Files.writeString(small, "first part|not sent");
		// Stats index 1 is compared before and after; the 10-byte upload raises it by one.
		long puts = handler.getCloudStats()[1];
		UploadResult one = handler.uploadFile("s3-upload", "small", small.toString(), 10, 0, 0);
		assertEquals(SUCCESS, one.getReturnCode());
		assertEquals(10, one.getBytesUploaded());
		assertEquals(1, handler.getCloudStats()[1] - puts);
		assertEquals("first part", read("s3-upload", "small", 0, 10));

		// above the transfer manager's 16 MiB multipart threshold, in parts of CloudMinUploadPartSize 5 MiB
		byte[] data = new byte[17 * 1024 * 1024 + 3];
		new Random(1).nextBytes(data);
		Path large = dir.resolve("large");
		Files.write(large, data);
		puts = handler.getCloudStats()[1];
		UploadResult parts = handler.uploadFile("s3-upload", "large", large.toString(), data.length, 0, 0);
		assertEquals(SUCCESS, parts.getReturnCode());
		assertEquals(data.length, parts.getBytesUploaded());
		// For 17 MiB + 3 bytes the same index rises by 5 instead of 1. At 5 MiB per part the data
		// makes four parts: three full ones and one of 2 MiB + 3 bytes.
		assertEquals(5, handler.getCloudStats()[1] - puts);
		ByteBuffer tail = ByteBuffer.allocate(100);
		// The last 100 bytes must match the seeded random data; Random(1) makes the file the same
		// on every run.
		assertEquals(SUCCESS, handler.readObject("s3-upload", "large", tail, data.length - 100, 100));
		assertArrayEquals(Arrays.copyOfRange(data, data.length - 100, data.length), tail.array());
	}

	@Test
	void auditObjectComparesTheETag() {
		assertEquals(SUCCESS, handler.createContainer("s3-audit"));
		UploadResult written = handler.writeBuffer("s3-audit/dir", "obj", bytes("audited"), 0);
		assertEquals(ReturnCode.Success, handler.auditObject("s3-audit/dir", "obj", null).getReturnCode());
		// The ETag returned by writeBuffer is the one the store keeps, so it matches, while "0123"
		// gives ObjectDamaged.
		assertEquals(ReturnCode.Success, handler.auditObject("s3-audit/dir", "obj", written.getETag()).getReturnCode());
		assertEquals(ReturnCode.ObjectDamaged, handler.auditObject("s3-audit/dir", "obj", "0123").getReturnCode());
		assertEquals(ReturnCode.ObjectMissing, handler.auditObject("s3-audit/dir", "none", null).getReturnCode());
	}

	@Test
	void deleteObjectsOneOldEnoughOrManyAndLargeObjects() {
		assertEquals(SUCCESS, handler.createContainer("s3-delete"));
		for (String name : new String[] { "a", "b", "c", "d", "e", "f" }) {
			assertEquals(SUCCESS, write("s3-delete/dir", name, name));
		}
		assertEquals(SUCCESS, handler.deleteObject("s3-delete/dir", "a", 0));
		// b was only just written, so with 30 it is kept although the call reports SUCCESS; the
		// listing below still shows it.
		assertEquals(SUCCESS, handler.deleteObject("s3-delete/dir", "b", 30));
		assertEquals(SUCCESS, handler.deleteObject("s3-delete/dir", new String[] { "c", "d" }));
		// deleteLargeObjects takes the bare bucket and keys that already include the prefix.
		assertEquals(SUCCESS, handler.deleteLargeObjects("s3-delete", new String[] { "dir/e" }));
		// Left are b, kept above, and f, which no call deleted.
		assertArrayEquals(new String[] { "b", "f", "0" }, handler.sortedListOfObjects("s3-delete/dir", null));
	}

	@Test
	void sortedListOfObjectsPagesByMarker() {
		assertEquals(SUCCESS, handler.createContainer("s3-list"));
		// 1003 objects force a second page, since one listing here returns at most 1000 names.
		for (int i = 0; i < 1003; i++) {
			assertEquals(SUCCESS, write("s3-list/dir", String.format("obj%04d", i), "x"));
		}
		// An object outside the prefix must not show up in the listing of dir.
		assertEquals(SUCCESS, write("s3-list", "outside", "x"));
		String[] first = handler.sortedListOfObjects("s3-list/dir", null);
		// The first page holds 1000 relative names, then the full key of the last one as the
		// marker, then MoreResults: 1000 + 1 + 1 = 1002.
		assertEquals(1002, first.length);
		assertEquals("obj0000", first[0]);
		assertEquals("obj0999", first[999]);
		assertEquals("dir/obj0999", first[1000]);
		assertEquals(ReturnCode.MoreResults.getValue(), Integer.parseInt(first[1001]));
		// The marker is passed back as given, and the rest of the listing ends with "0".
		assertArrayEquals(new String[] { "obj1000", "obj1001", "obj1002", "0" }, handler.sortedListOfObjects("s3-list/dir", first[1000]));
		// A missing bucket lists as empty instead of failing.
		assertArrayEquals(new String[] { "0" }, handler.sortedListOfObjects("s3-no-such-bucket", null));
	}

	@Test
	void multipartUpload() {
		assertEquals(SUCCESS, handler.createContainer("s3-parts"));
		UploadResult initiated = handler.initiatePartUpload("s3-parts/dir", "obj", 0);
		assertEquals(SUCCESS, initiated.getReturnCode());
		assertNotNull(initiated.getUploadId());
		// 5 MiB is the S3 minimum size for every part except the last.
		byte[] part1 = new byte[5 * 1024 * 1024];
		Arrays.fill(part1, (byte) 'a');
		ArrayList<String> eTags = new ArrayList<>();
		for (ByteBuffer part : new ByteBuffer[] { ByteBuffer.wrap(part1), bytes("the end") }) {
			// Part numbers start at 1 and follow eTags.size() + 1, so the ETag list stays in part
			// order for completePartUpload.
			UploadResult uploaded = handler.uploadPart("s3-parts/dir", "obj", part, initiated.getUploadId(), eTags.size() + 1);
			assertEquals(SUCCESS, uploaded.getReturnCode());
			eTags.add(uploaded.getETag());
		}
		assertEquals(SUCCESS, handler.completePartUpload("s3-parts/dir", "obj", initiated.getUploadId(), eTags).getReturnCode());
		// Ten bytes read from 3 before the part boundary give "aaa" from part 1 and "the end" from
		// part 2.
		assertEquals("aaathe end", read("s3-parts/dir", "obj", part1.length - 3, 10));

		UploadResult aborted = handler.initiatePartUpload("s3-parts/dir", "gone", 0);
		handler.uploadPart("s3-parts/dir", "gone", bytes("x"), aborted.getUploadId(), 1);
		// Abort discards the upload, so "gone" never appears in the listing.
		assertEquals(SUCCESS, handler.abortPartUpload("s3-parts/dir", "gone", aborted.getUploadId()));
		assertArrayEquals(new String[] { "obj", "0" }, handler.sortedListOfObjects("s3-parts/dir", null));
	}

	@Test
	void cloudStatsAndVendor() {
		assertEquals(SUCCESS, handler.createContainer("s3-stats"));
		long[] before = handler.getCloudStats();
		write("s3-stats", "obj", "12345");
		read("s3-stats", "obj", 0, 5);
		handler.auditObject("s3-stats", "obj", null);
		handler.sortedListOfObjects("s3-stats", null);
		handler.deleteObject("s3-stats", "obj", 0);
		// The same rise is expected as on the file and swift stores.
		assertArrayEquals(new long[] { 1, 1, 0, 1, 1, 1, 5, 5 }, rise(before, handler.getCloudStats()));
		// The vendor follows the endpoint: the local service gives Unknown, and the AWS host gives
		// S3_AWS.
		assertEquals(CloudVendor.Unknown.getDisplayName(), handler.getVendorType());

		CloudHandler aws = new CloudHandler();
		assertEquals(SUCCESS, aws.connect("s3", "https://s3.amazonaws.com", ID, KEY));
		assertEquals(CloudVendor.S3_AWS.getDisplayName(), aws.getVendorType());
		aws.close();
	}

	@Test
	void failsOverToTheEndpointThatAnswers() throws Exception {
		assertEquals(SUCCESS, handler.createContainer("s3-failover"));
		CloudHandler retry = new CloudHandler();
		// Two urls joined by "|" select ProviderS3Retry. The first url has no listener, so every
		// job must be answered by the second.
		assertEquals(SUCCESS, retry.connect("s3", "http://127.0.0.1:" + closedPort() + "|" + ENDPOINT, ID, KEY));
		assertEquals(SUCCESS, retry.writeObject("s3-failover/dir", "obj", bytes(""), bytes("failed over"), 0));
		ByteBuffer buffer = ByteBuffer.allocate(11);
		assertEquals(SUCCESS, retry.readObject("s3-failover/dir", "obj", buffer, 0, 11));
		assertEquals("failed over", StandardCharsets.UTF_8.decode(buffer).toString());
		assertArrayEquals(new String[] { "obj", "0" }, retry.sortedListOfObjects("s3-failover/dir", null));
		assertEquals(SUCCESS, retry.close());
	}
}

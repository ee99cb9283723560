/*
 * Drives CloudHandler against an OpenStack Swift service for the four swift cloud types, with the
 * TempAuth and Keystone urls, user and key read from the environment. Setup connects a handler as
 * softlayer over TempAuth and each test closes it afterwards. The per-type test builds and closes
 * one handler for each type. Containers map straight to Swift containers, with no key prefix.
 * Listings end with the status code as a string, as on the other stores.
 */
package com.syrerio.dsm.cloud.api;

import static com.syrerio.dsm.cloud.api.TestSupport.bytes;
import static com.syrerio.dsm.cloud.api.TestSupport.env;
import static com.syrerio.dsm.cloud.api.TestSupport.rise;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every CloudHandler job on the swift cloud types (ProviderJClouds over openstack-swift) against
 * OpenStack Swift: softlayer and ibmcloudswift with TempAuth, swift and v1swift with Keystone v2.
 */
class SwiftCloudTest {

	private static final int SUCCESS = ReturnCode.Success.getValue();
	private static final String TEMPAUTH_URL = env("SWIFT_TEMPAUTH_URL");
	private static final String KEYSTONE_URL = env("KEYSTONE_URL");
	private static final String USER = env("SWIFT_USER");
	private static final String KEY = env("SWIFT_KEY");

	private CloudHandler handler;

	@BeforeEach
	void connect() {
		handler = new CloudHandler();
		assertEquals(SUCCESS, handler.connect("softlayer", TEMPAUTH_URL, USER, KEY));
	}

	@AfterEach
	void close() {
		handler.close();
	}

	/**
	 * Static and taking the handler, so the per-type test can pass its own handlers; the header is
	 * empty, so the object holds just data.
	 */
	private static int write(CloudHandler h, String container, String name, String data) {
		return h.writeObject(container, name, bytes(""), bytes(data), 0);
	}

	private static String read(CloudHandler h, String container, String name, int offset, int length) {
		ByteBuffer buffer = ByteBuffer.allocate(length);
		assertEquals(SUCCESS, h.readObject(container, name, buffer, offset, length));
		return StandardCharsets.UTF_8.decode(buffer).toString();
	}

	@Test
	void verifyCredentials() throws Exception {
		int testOnly = ValidateCloudAction.ValidateCloudTestOnly.getValue();
		// Both auth styles accept the same user and key. A wrong key here gives HTTP_Unauthorized,
		// where s3 answers HTTP_Forbidden.
		assertEquals(SUCCESS, handler.verifyCredentials("softlayer", TEMPAUTH_URL, USER, KEY, "sw-verify", testOnly));
		assertEquals(SUCCESS, handler.verifyCredentials("swift", KEYSTONE_URL, USER, KEY, "sw-verify", testOnly));
		assertEquals(ReturnCode.HTTP_Unauthorized.getValue(), handler.verifyCredentials("softlayer", TEMPAUTH_URL, USER, "wrong", "sw-verify", testOnly));
		int closedPort;
		// A port freed by closing the socket, so nothing listens on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		assertEquals(ReturnCode.NotConnected.getValue(),
				handler.verifyCredentials("swift", "http://127.0.0.1:" + closedPort + "/v2.0", USER, KEY, "sw-verify", testOnly));
	}

	@Test
	void everyTypeConnectsWritesReadsAndLists() {
		// The TempAuth types pair with the TempAuth url and the Keystone types with the Keystone
		// url, matching the overrides CloudTypeParser sets.
		String[][] types = { { "softlayer", TEMPAUTH_URL }, { "ibmcloudswift", TEMPAUTH_URL }, { "swift", KEYSTONE_URL },
				{ "v1swift", KEYSTONE_URL } };
		for (String[] type : types) {
			CloudHandler h = new CloudHandler();
			String container = "sw-" + type[0];
			assertEquals(SUCCESS, h.connect(type[0], type[1], USER, KEY), type[0]);
			assertEquals(SUCCESS, h.createContainer(container), type[0]);
			// The content is the type's own name, so the read length is that name's length, and a
			// mixup between types would show.
			assertEquals(SUCCESS, write(h, container, "obj", type[0]), type[0]);
			assertEquals(type[0], read(h, container, "obj", 0, type[0].length()));
			assertArrayEquals(new String[] { "obj", "0" }, h.sortedListOfObjects(container, null), type[0]);
			assertEquals(SUCCESS, h.close(), type[0]);
		}
	}

	@Test
	void createAndDeleteContainer() {
		assertEquals(SUCCESS, handler.createContainer("sw-create"));
		assertArrayEquals(new String[] { "0" }, handler.sortedListOfObjects("sw-create", null));
		assertEquals(SUCCESS, handler.deleteContainer("sw-create"));
		// Writing into a deleted container fails with ContainerNotFoundException instead of
		// creating the container.
		assertEquals(ReturnCode.ContainerNotFoundException.getValue(), write(handler, "sw-create", "obj", "x"));
	}

	@Test
	void writeObjectAndRangedReadAndAMissingObject() {
		assertEquals(SUCCESS, handler.createContainer("sw-rw"));
		assertEquals(SUCCESS, handler.writeObject("sw-rw", "obj", bytes("HEAD"), bytes("0123456789"), 0));
		assertEquals("HEAD0123456789", read(handler, "sw-rw", "obj", 0, 14));
		// The offset counts over header and data: bytes 6 to 10 of "HEAD0123456789" are "23456".
		assertEquals("23456", read(handler, "sw-rw", "obj", 6, 5));
		// A missing object maps to HTTP_NotFound.
		assertEquals(ReturnCode.HTTP_NotFound.getValue(), handler.readObject("sw-rw", "none", ByteBuffer.allocate(1), 0, 1));
	}

	@Test
	void writeBufferAndUploadFile(@TempDir Path dir) throws Exception {
		assertEquals(SUCCESS, handler.createContainer("sw-upload"));
		UploadResult written = handler.writeBuffer("sw-upload", "buf", bytes("buffer data"), 0);
		assertEquals(SUCCESS, written.getReturnCode());
		assertEquals("sw-upload/buf", written.getBucketAndKey());
		assertEquals(11, written.getBytesUploaded());
		assertEquals("buffer data", read(handler, "sw-upload", "buf", 0, 11));

		Path file = dir.resolve("upload.dat");
		Files.writeString(file, "first part|not sent");
		// The length argument caps the upload at the first 10 of the file's 19 bytes.
		UploadResult uploaded = handler.uploadFile("sw-upload", "file", file.toString(), 10, 0, 0);
		assertEquals(SUCCESS, uploaded.getReturnCode());
		assertEquals(10, uploaded.getBytesUploaded());
		assertEquals("first part", read(handler, "sw-upload", "file", 0, 10));
	}

	@Test
	void auditObjectComparesTheETag() throws Exception {
		assertEquals(SUCCESS, handler.createContainer("sw-audit"));
		write(handler, "sw-audit", "obj", "audited");
		// The ETag is the hex MD5 of the content, and %032x restores the leading zeros the
		// BigInteger drops.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("audited".getBytes())));
		assertEquals(ReturnCode.Success, handler.auditObject("sw-audit", "obj", null).getReturnCode());
		assertEquals(ReturnCode.Success, handler.auditObject("sw-audit", "obj", md5).getReturnCode());
		assertEquals(ReturnCode.ObjectDamaged, handler.auditObject("sw-audit", "obj", "0123").getReturnCode());
		assertEquals(ReturnCode.ObjectMissing, handler.auditObject("sw-audit", "none", null).getReturnCode());
	}

	@Test
	void deleteObjectsOneOrManyAndLargeObjects() {
		assertEquals(SUCCESS, handler.createContainer("sw-delete"));
		for (String name : new String[] { "a", "b", "c", "d", "e" }) {
			write(handler, "sw-delete", name, name);
		}
		assertEquals(SUCCESS, handler.deleteObject("sw-delete", "a", 0));
		assertEquals(SUCCESS, handler.deleteObject("sw-delete", new String[] { "b", "c" }));
		// deleteLargeObjects removes d like an ordinary object, so only e remains.
		assertEquals(SUCCESS, handler.deleteLargeObjects("sw-delete", new String[] { "d" }));
		assertArrayEquals(new String[] { "e", "0" }, handler.sortedListOfObjects("sw-delete", null));
	}

	@Test
	void sortedListOfObjectsWithAndWithoutMarker() {
		assertEquals(SUCCESS, handler.createContainer("sw-list"));
		write(handler, "sw-list", "b", "2");
		write(handler, "sw-list", "a", "1");
		write(handler, "sw-list", "dir/c", "3");
		assertArrayEquals(new String[] { "a", "b", "dir/c", "0" }, handler.sortedListOfObjects("sw-list", null));
		// The marker "a" keeps only the keys sorting after it.
		assertArrayEquals(new String[] { "b", "dir/c", "0" }, handler.sortedListOfObjects("sw-list", "a"));
	}

	@Test
	void cloudStatsAndVendor() {
		assertEquals(SUCCESS, handler.createContainer("sw-stats"));
		long[] before = handler.getCloudStats();
		write(handler, "sw-stats", "obj", "12345");
		read(handler, "sw-stats", "obj", 0, 5);
		handler.auditObject("sw-stats", "obj", null);
		handler.sortedListOfObjects("sw-stats", null);
		handler.deleteObject("sw-stats", "obj", 0);
		// The same eight-slot rise is expected as on the file and s3 stores.
		assertArrayEquals(new long[] { 1, 1, 0, 1, 1, 1, 5, 5 }, rise(before, handler.getCloudStats()));
		assertEquals(CloudVendor.Unknown.getDisplayName(), handler.getVendorType());
	}
}

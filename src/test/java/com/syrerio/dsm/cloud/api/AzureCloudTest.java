/*
 * Runs every CloudHandler job end to end on the azure type, against the endpoint, account and key
 * obtained through TestSupport.env. Each test gets a freshly connected handler and uses its own
 * container name, so tests do not see each other's objects. Results are checked through the
 * integer codes and the UploadResult and AuditResult objects the handler returns.
 */
package com.syrerio.dsm.cloud.api;

import static com.syrerio.dsm.cloud.api.TestSupport.bytes;
import static com.syrerio.dsm.cloud.api.TestSupport.env;
import static com.syrerio.dsm.cloud.api.TestSupport.rise;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.SharedAccessAccountPolicy;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every CloudHandler job on the azure cloud type (ProviderAzure, block blobs) against Azurite.
 */
class AzureCloudTest {

	/**
	 * The handler returns ints, so ReturnCode.Success is compared by its value.
	 */
	private static final int SUCCESS = ReturnCode.Success.getValue();
	private static final String ENDPOINT = env("AZURE_ENDPOINT");
	private static final String ACCOUNT = env("AZURE_ACCOUNT");
	private static final String KEY = env("AZURE_KEY");

	private CloudHandler handler;

	@BeforeEach
	void connect() {
		handler = new CloudHandler();
		assertEquals(SUCCESS, handler.connect("azure", ENDPOINT, ACCOUNT, KEY));
	}

	@AfterEach
	void close() {
		// Runs even when a test fails, and a second time after a test that closed the handler
		// itself.
		handler.close();
	}

	private int write(String container, String name, String data) {
		// The header is empty, so the stored object is exactly data.
		return handler.writeObject(container, name, bytes(""), bytes(data), 0);
	}

	private byte[] read(String container, String name, int offset, int length) {
		ByteBuffer buffer = ByteBuffer.allocate(length);
		assertEquals(SUCCESS, handler.readObject(container, name, buffer, offset, length));
		// Copies from the backing array up to the buffer's limit, whatever position readObject
		// left.
		return Arrays.copyOf(buffer.array(), buffer.limit());
	}

	@Test
	void verifyCredentialsWithKeyOrSAS() throws Exception {
		int testOnly = ValidateCloudAction.ValidateCloudTestOnly.getValue();
		assertEquals(SUCCESS, handler.verifyCredentials("azure", ENDPOINT, ACCOUNT, KEY, "az-verify", testOnly));
		assertEquals(SUCCESS, handler.verifyCredentials("azure", ENDPOINT, ACCOUNT, KEY, "", testOnly));
		// A wrong account key gives ReadNotAllowed.
		assertEquals(ReturnCode.ReadNotAllowed.getValue(),
				handler.verifyCredentials("azure", ENDPOINT, ACCOUNT, "d3Jvbmcga2V5", "az-verify", testOnly));

		SharedAccessAccountPolicy policy = new SharedAccessAccountPolicy();
		// The token grants read, add, create, write, delete and list on the blob service, for
		// service, container and object resources, for one hour (3600_000 ms).
		policy.setPermissionsFromString("racwdl");
		policy.setServiceFromString("b");
		policy.setResourceTypeFromString("sco");
		policy.setSharedAccessExpiryTime(new Date(System.currentTimeMillis() + 3600_000));
		String sas = CloudStorageAccount.parse("AccountName=" + ACCOUNT + ";AccountKey=" + KEY + ";BlobEndpoint=" + ENDPOINT)
				.generateSharedAccessSignature(policy);
		// With an empty account name the password is used as the SAS token; a string that is not
		// one gives HTTP_Forbidden.
		assertEquals(SUCCESS, handler.verifyCredentials("azure", ENDPOINT, "", sas, "az-verify", testOnly));
		assertEquals(ReturnCode.HTTP_Forbidden.getValue(), handler.verifyCredentials("azure", ENDPOINT, "", "no-sas", "az-verify", testOnly));
	}

	@Test
	void createContainerAgainAndDeleteAMissingOne() {
		// Creating an existing container and deleting a missing one both succeed, so repeating
		// either call is harmless.
		assertEquals(SUCCESS, handler.createContainer("az-create"));
		assertEquals(SUCCESS, handler.createContainer("az-create"));
		assertEquals(SUCCESS, handler.deleteContainer("az-create"));
		assertEquals(SUCCESS, handler.deleteContainer("az-create"));
		assertEquals(SUCCESS, handler.close());
	}

	@Test
	void writeObjectAndRangedReadAndATooSmallBuffer() {
		assertEquals(SUCCESS, handler.createContainer("az-rw"));
		assertEquals(SUCCESS, handler.writeObject("az-rw", "obj", bytes("HEAD"), bytes("0123456789"), 0));
		// The object is "HEAD0123456789", so offset 6 skips the 4 header bytes and "01", and 5
		// bytes give "23456".
		assertArrayEquals("23456".getBytes(), read("az-rw", "obj", 6, 5));
		// A 4-byte buffer for a 5-byte read fails with InternalError.
		assertEquals(ReturnCode.InternalError.getValue(), handler.readObject("az-rw", "obj", ByteBuffer.allocate(4), 0, 5));
	}

	@Test
	void writeBufferAndUploadFileInBlocks(@TempDir Path dir) throws Exception {
		// 16 KB, the smallest block the client takes
		System.setProperty("CloudAzureBlockSize", "16");
		try {
			assertEquals(SUCCESS, handler.createContainer("az-upload"));
			byte[] data = new byte[40000];
			// A fixed seed makes the data the same on every run.
			new Random(2).nextBytes(data);
			long puts = handler.getCloudStats()[1];
			// 40000 bytes split into blocks of 16384, 16384 and 7232.
			UploadResult written = handler.writeBuffer("az-upload", "buf", ByteBuffer.wrap(data), 0);
			assertEquals(SUCCESS, written.getReturnCode());
			assertEquals("az-upload/buf", written.getBucketAndKey());
			assertEquals(40000, written.getBytesUploaded());
			assertNotNull(written.getETag());
			// three blocks of at most 16384 bytes and the commit
			assertEquals(4, handler.getCloudStats()[1] - puts);
			assertArrayEquals(data, read("az-upload", "buf", 0, 40000));

			Path file = dir.resolve("upload.dat");
			Files.write(file, data);
			// Only the first 33000 of the file's 40000 bytes are uploaded, and only they are read
			// back.
			UploadResult uploaded = handler.uploadFile("az-upload", "file", file.toString(), 33000, 0, 0);
			assertEquals(SUCCESS, uploaded.getReturnCode());
			assertEquals("az-upload/file", uploaded.getBucketAndKey());
			assertEquals(33000, uploaded.getBytesUploaded());
			assertNotNull(uploaded.getETag());
			assertArrayEquals(Arrays.copyOf(data, 33000), read("az-upload", "file", 0, 33000));
		} finally {
			// Cleared in finally, so later tests get the default block size.
			System.clearProperty("CloudAzureBlockSize");
		}
	}

	@Test
	void auditObjectComparesTheETag() {
		assertEquals(SUCCESS, handler.createContainer("az-audit"));
		UploadResult written = handler.writeBuffer("az-audit", "obj", bytes("audited"), 0);
		// A null eTag checks only that the object exists. The eTag from the write matches, any
		// other value gives ObjectDamaged, and a missing name gives ObjectMissing.
		assertEquals(ReturnCode.Success, handler.auditObject("az-audit", "obj", null).getReturnCode());
		assertEquals(ReturnCode.Success, handler.auditObject("az-audit", "obj", written.getETag()).getReturnCode());
		assertEquals(ReturnCode.ObjectDamaged, handler.auditObject("az-audit", "obj", "0x0123").getReturnCode());
		assertEquals(ReturnCode.ObjectMissing, handler.auditObject("az-audit", "none", null).getReturnCode());
	}

	@Test
	void deleteObjectsOneOldEnoughOrManyAndLargeObjects() {
		assertEquals(SUCCESS, handler.createContainer("az-delete"));
		for (String name : new String[] { "a", "b", "c", "d", "e", "f" }) {
			assertEquals(SUCCESS, write("az-delete", name, name));
		}
		assertEquals(SUCCESS, handler.deleteObject("az-delete", "a", 0));
		// "b" was just written, so with a minimum age of 30 days it is kept, as the final listing
		// shows.
		assertEquals(SUCCESS, handler.deleteObject("az-delete", "b", 30));
		// "a" is gone already; the keys after it are still deleted
		assertEquals(SUCCESS, handler.deleteObject("az-delete", new String[] { "a", "c", "d" }));
		assertEquals(SUCCESS, handler.deleteLargeObjects("az-delete", new String[] { "e" }));
		// Only "b" and "f" survive, followed by the status string "0".
		assertArrayEquals(new String[] { "b", "f", "0" }, handler.sortedListOfObjects("az-delete", null));
	}

	@Test
	void sortedListOfObjectsOfAContainerOrAPrefixEndsWithTheStatus() {
		assertEquals(SUCCESS, handler.createContainer("az-list"));
		write("az-list", "top", "1");
		write("az-list", "dir/a", "2");
		write("az-list", "dir/b", "3");
		// A path with a directory lists only the keys under that prefix, by their full names.
		assertArrayEquals(new String[] { "dir/a", "dir/b", "0" }, handler.sortedListOfObjects("az-list/dir/", null));
		String[] all = handler.sortedListOfObjects("az-list", null);
		// Names are sorted, so "top" comes after "dir/a" and "dir/b" and sits just before the
		// status.
		assertEquals("top", all[all.length - 2]);
		assertEquals("0", all[all.length - 1]);
		// the listing of a missing container fails as it is iterated
		assertArrayEquals(new String[] { "" + ReturnCode.InternalError.getValue() }, handler.sortedListOfObjects("az-no-such-container", null));
	}

	@Test
	void multipartUploadThroughBlocks() {
		assertEquals(SUCCESS, handler.createContainer("az-parts"));
		UploadResult initiated = handler.initiatePartUpload("az-parts", "obj", 0);
		assertEquals(SUCCESS, initiated.getReturnCode());
		// The upload id on the azure type is the fixed string "azure", which the later calls pass
		// back.
		assertEquals("azure", initiated.getUploadId());
		ArrayList<String> blocks = new ArrayList<>();
		for (String part : new String[] { "first ", "second ", "third" }) {
			UploadResult uploaded = handler.uploadPart("az-parts", "obj", bytes(part), initiated.getUploadId(), blocks.size() + 1);
			assertEquals(SUCCESS, uploaded.getReturnCode());
			// Each part's eTag is kept in order and passed to completePartUpload as the list of
			// blocks.
			blocks.add(uploaded.getETag());
		}
		assertEquals(SUCCESS, handler.completePartUpload("az-parts", "obj", "azure", blocks).getReturnCode());
		// "first " is 6 bytes, "second " 7 and "third" 5, 18 in all.
		assertArrayEquals("first second third".getBytes(), read("az-parts", "obj", 0, 18));

		handler.uploadPart("az-parts", "gone", bytes("x"), "azure", 1);
		// The uncommitted part of "gone" leaves no object, so only "obj" is listed.
		assertEquals(SUCCESS, handler.abortPartUpload("az-parts", "gone", "azure"));
		assertArrayEquals(new String[] { "obj", "0" }, handler.sortedListOfObjects("az-parts", null));
	}

	@Test
	void cloudStatsAndVendor() {
		assertEquals(SUCCESS, handler.createContainer("az-stats"));
		long[] before = handler.getCloudStats();
		write("az-stats", "obj", "12345");
		read("az-stats", "obj", 0, 5);
		handler.auditObject("az-stats", "obj", null);
		handler.sortedListOfObjects("az-stats", null);
		handler.deleteObject("az-stats", "obj", 0);
		// Order is GET, PUT, POST, DELETE, HEAD, LIST, sent, received: the read, write, delete,
		// audit and listing add one each, no POST, and 5 bytes each way for "12345".
		assertArrayEquals(new long[] { 1, 1, 0, 1, 1, 1, 5, 5 }, rise(before, handler.getCloudStats()));
		assertEquals(CloudVendor.Unknown.getDisplayName(), handler.getVendorType());
	}
}

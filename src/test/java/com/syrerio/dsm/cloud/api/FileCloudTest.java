/*
 * Drives CloudHandler through the file cloud type, where connect takes a temporary directory as
 * its base, containers become subdirectories and objects become plain files, so results can be
 * checked on disk with Files. Each test gets a fresh handler that is connected to that directory
 * and already holds container cont. The handler is closed after the test. The order the code needs
 * is connect first, then container and object jobs, then close. Jobs report either a ReturnCode
 * int or a result object carrying the code. The last two tests call static jobs that act on the
 * whole process instead of on one handler.
 */
package com.syrerio.dsm.cloud.api;

import static com.syrerio.dsm.cloud.api.TestSupport.bytes;
import static com.syrerio.dsm.cloud.api.TestSupport.rise;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.syrerio.dsm.cloud.demote.SPContainerHandler;
import com.syrerio.dsm.cloud.log.SPLogLevel;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * Every CloudHandler job on the file cloud type (ProviderJClouds over jclouds' filesystem api), as
 * the host calls it, and the process-wide jobs.
 */
class FileCloudTest {

	/**
	 * Most jobs return the plain int code, so this int form is compared; auditObject hands back
	 * the enum itself.
	 */
	private static final int SUCCESS = ReturnCode.Success.getValue();

	/**
	 * JUnit makes a new empty directory for every test and removes it afterwards, so no object
	 * survives from one test to the next.
	 */
	@TempDir
	Path dir;

	private CloudHandler handler;

	@BeforeEach
	void connect() {
		// connect must come first: the first test shows every job answering NotConnected on a
		// handler that is not connected.
		handler = new CloudHandler();
		assertEquals(SUCCESS, handler.connect("file", dir.toString(), "user", "password"));
		assertEquals(SUCCESS, handler.createContainer("cont"));
	}

	@AfterEach
	void close() {
		handler.close();
	}

	/**
	 * Decodes only between position and limit, so the range assertions pass only if readObject
	 * leaves the filled buffer ready to read from its start.
	 */
	private static String text(ByteBuffer b) {
		return StandardCharsets.UTF_8.decode(b).toString();
	}

	/**
	 * The empty header means the stored file holds exactly the given data.
	 */
	private int write(String name, String data) {
		return handler.writeObject("cont", name, bytes(""), bytes(data), 0);
	}

	@Test
	void connectThenCloseAndNothingWorksBeforeOrAfter() {
		assertTrue(handler.isConnected());
		// close succeeds once, and a second close on the same handler answers NotConnected.
		assertEquals(SUCCESS, handler.close());
		assertFalse(handler.isConnected());
		int notConnected = ReturnCode.NotConnected.getValue();
		assertEquals(notConnected, handler.close());
		assertEquals(notConnected, write("a", "x"));
		assertEquals(notConnected, handler.readObject("cont", "a", ByteBuffer.allocate(1), 0, 1));
		assertEquals(ReturnCode.NotConnected, handler.auditObject("cont", "a", null).getReturnCode());
		assertEquals(notConnected, handler.writeBuffer("cont", "a", bytes("x"), 0).getReturnCode());
		// The listing job signals the missing connection with null instead of a trailing status
		// entry.
		assertEquals(null, handler.sortedListOfObjects("cont", null));

		CloudHandler fresh = new CloudHandler();
		assertEquals(notConnected, fresh.createContainer("cont"));
		assertEquals(notConnected, fresh.deleteObject("cont", "a", 0));
		// An empty type is refused by CloudTypeParser, as RulesTest shows; connect reports that as
		// InternalError and the handler stays unconnected.
		assertEquals(ReturnCode.InternalError.getValue(), fresh.connect("", dir.toString(), "user", "password"));
		assertFalse(fresh.isConnected());
	}

	@Test
	void createAndDeleteContainer() {
		// The createContainer in setup made a directory named after the container under the base
		// directory.
		assertTrue(Files.isDirectory(dir.resolve("cont")));
		assertEquals(SUCCESS, handler.deleteContainer("cont"));
		assertFalse(Files.exists(dir.resolve("cont")));
		// Deleting a container that is already gone still returns SUCCESS.
		assertEquals(SUCCESS, handler.deleteContainer("cont"));
	}

	@Test
	void writeObjectStoresHeaderAndBufferAndReadObjectReadsARange() throws Exception {
		assertEquals(SUCCESS, handler.writeObject("cont", "obj", bytes("HEAD"), bytes("0123456789"), 0));
		// Header and buffer are stored back to back: 4 + 10 = 14 bytes.
		assertEquals("HEAD0123456789", Files.readString(dir.resolve("cont/obj")));

		ByteBuffer buffer = ByteBuffer.allocate(5);
		// The offset counts from the start of the stored file, header included: in
		// "HEAD0123456789" the five bytes from offset 6 are "23456".
		assertEquals(SUCCESS, handler.readObject("cont", "obj", buffer, 6, 5));
		assertEquals("23456", text(buffer));
		assertEquals(ReturnCode.HTTP_NotFound.getValue(), handler.readObject("cont", "none", buffer, 0, 5));
	}

	@Test
	void writeBufferAndUploadFileGoThroughTheDefaults() throws Exception {
		UploadResult written = handler.writeBuffer("cont", "buf", bytes("buffer data"), 0);
		assertEquals(SUCCESS, written.getReturnCode());
		// The bucket-and-key string joins container and name with a slash, and 11 is the byte
		// length of "buffer data".
		assertEquals("cont/buf", written.getBucketAndKey());
		assertEquals(11, written.getBytesUploaded());
		assertEquals("buffer data", Files.readString(dir.resolve("cont/buf")));

		Path file = dir.resolve("upload.dat");
		Files.writeString(file, "first part|not sent");
		// The length argument caps what is sent, so only the first 10 bytes of the 19-byte file
		// are stored and reported.
		UploadResult uploaded = handler.uploadFile("cont", "file", file.toString(), 10, 0, 0);
		assertEquals(SUCCESS, uploaded.getReturnCode());
		assertEquals("cont/file", uploaded.getBucketAndKey());
		assertEquals(10, uploaded.getBytesUploaded());
		assertEquals("first part", Files.readString(dir.resolve("cont/file")));
	}

	@Test
	void auditObjectComparesTheETag() throws Exception {
		write("obj", "audited");
		// The ETag is the lower-case hex MD5 of the content; %032x pads back to 32 digits, because
		// the BigInteger drops leading zero bytes.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("audited".getBytes())));
		// With null, any existing object counts as Success; a differing ETag gives ObjectDamaged,
		// and a missing object gives ObjectMissing.
		assertEquals(ReturnCode.Success, handler.auditObject("cont", "obj", null).getReturnCode());
		assertEquals(ReturnCode.Success, handler.auditObject("cont", "obj", md5).getReturnCode());
		assertEquals(ReturnCode.ObjectDamaged, handler.auditObject("cont", "obj", "0123").getReturnCode());
		assertEquals(ReturnCode.ObjectMissing, handler.auditObject("cont", "none", null).getReturnCode());
	}

	@Test
	void deleteObjectsOneOrManyAndLargeObjects() {
		for (String name : new String[] { "a", "b", "c", "d", "e" }) {
			write(name, name);
		}
		// Four delete forms follow: by name, by array, by array with a third argument, and
		// deleteLargeObjects. On this store each removes its objects, so only the status entry "0"
		// is left.
		assertEquals(SUCCESS, handler.deleteObject("cont", "a", 0));
		assertEquals(SUCCESS, handler.deleteObject("cont", new String[] { "b", "c" }));
		assertEquals(SUCCESS, handler.deleteObject("cont", new String[] { "d" }, 30));
		assertEquals(SUCCESS, handler.deleteLargeObjects("cont", new String[] { "e" }));
		assertArrayEquals(new String[] { "0" }, handler.sortedListOfObjects("cont", null));
	}

	@Test
	void sortedListOfObjectsEndsWithTheStatus() {
		write("b", "2");
		write("a", "1");
		write("dir/c", "3");
		// Keys come back sorted, those with a slash listed flat, and the status code closes the
		// array as a string. A marker keeps only the keys after it, so "a" leaves b and dir/c.
		assertArrayEquals(new String[] { "a", "b", "dir/c", "0" }, handler.sortedListOfObjects("cont", null));
		assertArrayEquals(new String[] { "b", "dir/c", "0" }, handler.sortedListOfObjects("cont", "a"));
	}

	@Test
	void cloudStatsRiseWithTheOperations() {
		// Only the rise between two snapshots is compared, so counts from setup or earlier calls
		// do not matter.
		long[] before = handler.getCloudStats();
		write("obj", "12345");
		handler.readObject("cont", "obj", ByteBuffer.allocate(5), 0, 5);
		handler.auditObject("cont", "obj", null);
		handler.sortedListOfObjects("cont", null);
		handler.deleteObject("cont", "obj", 0);
		// One write, read, audit, list and delete of a 5-byte object; the same eight-slot rise is
		// expected on the s3 and swift stores.
		assertArrayEquals(new long[] { 1, 1, 0, 1, 1, 1, 5, 5 }, rise(before, handler.getCloudStats()));
	}

	@Test
	void vendorIsUnknownAndMultipartIsNotSupported() {
		assertEquals(CloudVendor.Unknown.getDisplayName(), handler.getVendorType());
		// The file type has no multipart upload, so all four multipart jobs answer
		// HTTP_MethodNotFound.
		UploadResult initiated = handler.initiatePartUpload("cont", "obj", 0);
		assertEquals(ReturnCode.HTTP_MethodNotFound, initiated.getReturnCodeEnum());
		assertEquals(ReturnCode.HTTP_MethodNotFound, handler.uploadPart("cont", "obj", bytes("x"), "id", 1).getReturnCodeEnum());
		assertEquals(ReturnCode.HTTP_MethodNotFound,
				handler.completePartUpload("cont", "obj", "id", new ArrayList<>(Arrays.asList("e"))).getReturnCodeEnum());
		assertEquals(ReturnCode.HTTP_MethodNotFound.getValue(), handler.abortPartUpload("cont", "obj", "id"));
	}

	@Test
	void setRootLogLevelTakesErrorAndDebugOnly() {
		// The root logger's level is process-wide, so it is saved here and restored in finally to
		// keep later tests unaffected.
		Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
		Level level = root.getLevel();
		try {
			CloudHandler.setRootLogLevel(SPLogLevel.DEBUG.getValue());
			assertEquals(Level.DEBUG, root.getLevel());
			CloudHandler.setRootLogLevel(SPLogLevel.ERROR.getValue());
			assertEquals(Level.ERROR, root.getLevel());
			// A value that is neither DEBUG nor ERROR is ignored and leaves the previous level in
			// place.
			CloudHandler.setRootLogLevel(12345);
			assertEquals(Level.ERROR, root.getLevel());
		} finally {
			root.setLevel(level);
		}
	}

	@Test
	void cleanupJVMEnvironmentSucceedsAndTheBackgroundPartsRunAsDaemons() {
		// Cleanup returns SUCCESS, yet the scan below still finds these threads, so they keep
		// running afterwards.
		assertEquals(SUCCESS, CloudHandler.cleanupJVMEnvironment());
		boolean containerHandler = false;
		boolean timer = false;
		// Walks the stack of every live thread and picks out those running a frame of
		// SPContainerHandler or java.util.TimerThread.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().equals(SPContainerHandler.class.getName())
						|| frame.getClassName().equals("java.util.TimerThread")) {
					// a thread that is no daemon holds the host's JVM open at shutdown
					assertTrue(thread.getKey().isDaemon(), thread.getKey().getName());
					containerHandler |= frame.getClassName().equals(SPContainerHandler.class.getName());
					timer = true;
				}
			}
		}
		// Both must be found, so the test also fails if these background threads were never
		// started.
		assertTrue(containerHandler, "SPContainerHandler thread");
		assertTrue(timer, "memory trace timer");
	}
}

/*
 * Checks, without any store, the rules the cloud jobs rest on. It covers how numbers map back to
 * ReturnCode and how storage class names and values resolve. It covers which provider, jclouds
 * builder and overrides CloudTypeParser chooses for each cloud type, and which inputs it refuses.
 * It also covers how LimitedResetableFileInputStream caps reads, skips and resets on a file
 * stream. Every test builds its objects directly and shares no state with the others.
 */
package com.syrerio.dsm.cloud.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of the first commit's own code that every job rests on.
 */
class RulesTest {

	@Test
	void lookupHTTPStatusMapsEveryCodeByNumberAndUnknownNumbersToHTTPUnknown() {
		// Lookup goes by the code's number and covers non-HTTP codes too: 1 and 2912 give
		// NotConnected and MoreResults, while a number no code has, such as 502, falls back to
		// HTTP_Unknown.
		assertEquals(ReturnCode.HTTP_Conflict, ReturnCode.lookupHTTPStatus(409));
		assertEquals(ReturnCode.NotConnected, ReturnCode.lookupHTTPStatus(1));
		assertEquals(ReturnCode.MoreResults, ReturnCode.lookupHTTPStatus(2912));
		assertEquals(ReturnCode.HTTP_Unknown, ReturnCode.lookupHTTPStatus(502));
	}

	@Test
	void storageClassNamesMatchIgnoringCaseAndNullIsStandard() {
		// Names match ignoring case and null means S3_STANDARD. An unmatched name gives UNKNOWN
		// instead of an exception. Lookup by value returns the name string, or null when no class
		// has that value.
		assertEquals(CloudStorageClass.S3_STANDARD, CloudStorageClass.getCloudStorageClass(null));
		assertEquals(CloudStorageClass.S3_INFREQUENT_ACCESS, CloudStorageClass.getCloudStorageClass("standard_ia"));
		assertEquals(CloudStorageClass.AWS_S3_INTELLIGENT_TIERING, CloudStorageClass.getCloudStorageClass("INTELLIGENT_TIERING"));
		assertEquals(CloudStorageClass.UNKNOWN, CloudStorageClass.getCloudStorageClass("GLACIER"));
		assertEquals("INTELLIGENT_TIERING", CloudStorageClass.getCloudStorageClassBySPValue(2));
		assertEquals(null, CloudStorageClass.getCloudStorageClassBySPValue(1));
	}

	@Test
	void cloudTypeParserPicksTheProviderAndBuilderForEachType() {
		// Each row holds the type, the url, the expected provider class and the expected jclouds
		// builder name. Types match ignoring case, and a url containing "|" selects
		// ProviderS3Retry over ProviderS3.
		Object[][] cases = {
				{ "S3", "http://h:1", ProviderS3.class, "aws-s3" },
				{ "s3", "http://h:1|http://h:2", ProviderS3Retry.class, "aws-s3" },
				{ "azure", "http://h:1/acct", ProviderAzure.class, "azureblob" },
				{ "swift", "http://h:1/v2.0", ProviderJClouds.class, "openstack-swift" },
				{ "v1swift", "http://h:1/v2.0", ProviderJClouds.class, "openstack-swift" },
				{ "softlayer", "http://h:1/auth/v1.0", ProviderJClouds.class, "openstack-swift" },
				{ "ibmcloudswift", "http://h:1/auth/v1.0", ProviderJClouds.class, "openstack-swift" },
				{ "file", "/tmp/x", ProviderJClouds.class, "filesystem" } };
		for (Object[] c : cases) {
			CloudTypeParser parser = new CloudTypeParser((String) c[0], (String) c[1]);
			assertInstanceOf((Class<?>) c[2], parser.getProvider(), (String) c[0]);
			assertEquals(c[3], parser.getBuilderType(), (String) c[0]);
		}
		// Only some types carry overrides: softlayer sets the Keystone credential type, and file
		// passes its url on as the filesystem base directory. v1swift has none and returns null
		// instead of an empty map.
		assertEquals("tempAuthCredentials", new CloudTypeParser("softlayer", "u").getOverrides().get("jclouds.keystone.credential-type"));
		assertEquals(null, new CloudTypeParser("v1swift", "u").getOverrides());
		assertEquals("/tmp/x", new CloudTypeParser("file", "/tmp/x").getOverrides().get("jclouds.filesystem.basedir"));
		// An unknown type gives a null provider without throwing.
		assertEquals(null, new CloudTypeParser("gcs", "u").getProvider());
	}

	@Test
	void cloudTypeParserRefusesAnEmptyTypeAndASwiftOrS3TypeWithoutURL() {
		// An empty or null type always throws; for the swift-style types and s3, a missing or
		// empty url throws too.
		assertThrows(IllegalArgumentException.class, () -> new CloudTypeParser("", "http://h:1"));
		assertThrows(IllegalArgumentException.class, () -> new CloudTypeParser(null, "http://h:1"));
		assertThrows(IllegalArgumentException.class, () -> new CloudTypeParser("swift", ""));
		assertThrows(IllegalArgumentException.class, () -> new CloudTypeParser("softlayer", null));
		assertThrows(IllegalArgumentException.class, () -> new CloudTypeParser("s3", null));
	}

	@Test
	void limitedStreamStopsReadsAndSkipsAtTheLimitAndResetsToTheMark(@TempDir Path dir) throws IOException {
		Path file = dir.resolve("data");
		Files.write(file, "0123456789".getBytes());
		// Limit 6 over "0123456789": after '0' is read, five bytes remain under the limit.
		try (LimitedResetableFileInputStream in = new LimitedResetableFileInputStream(new FileInputStream(file.toFile()), 6)) {
			assertEquals('0', in.read());
			in.mark(0);
			byte[] b = new byte[10];
			// Three more reads leave 6 - 4 = 2 available, and reset goes back to the mark, so 5
			// are available again.
			assertEquals(3, in.read(b, 0, 3));
			assertEquals(2, in.available());
			in.reset();
			assertEquals(5, in.available());
			// The 10-byte array receives only 5 bytes, because the limit caps the read.
			assertEquals(5, in.read(b));
			assertArrayEquals("12345".getBytes(), java.util.Arrays.copyOf(b, 5));
			assertEquals(-1, in.read());
			assertEquals(-1, in.read(b));
			in.reset();
			// Skip is capped the same way: 100 asked, 5 skipped, none left.
			assertEquals(5, in.skip(100));
			assertEquals(0, in.available());
		}
		// Reset without an earlier mark throws IOException.
		assertThrows(IOException.class, () -> new LimitedResetableFileInputStream(new FileInputStream(file.toFile()), 3).reset());

		// the limit counts from where the wrapped stream stands, after a reset too
		FileInputStream positioned = new FileInputStream(file.toFile());
		// The wrapped stream starts at offset 4, so a limit of 3 covers "456".
		positioned.skip(4);
		try (LimitedResetableFileInputStream in = new LimitedResetableFileInputStream(positioned, 3)) {
			in.mark(0);
			byte[] b = new byte[10];
			assertEquals(3, in.read(b));
			in.reset();
			assertEquals(3, in.available());
			assertEquals(3, in.read(b));
			assertArrayEquals("456".getBytes(), java.util.Arrays.copyOf(b, 3));
			assertEquals(-1, in.read());
		}
	}
}

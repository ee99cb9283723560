/*
 * Helpers for the job tests: env fails fast when the launcher's variable is absent, bytes wraps
 * UTF-8 text, and rise subtracts counter snapshots.
 */
package com.syrerio.dsm.cloud.api;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * What the job tests share: the addresses and credentials of the servers stubs/servers starts,
 * and a little data handling.
 */
final class TestSupport {

	static String env(String name) {
		String value = System.getenv(name);
		if (value == null) {
			throw new IllegalStateException(name + " is not set: run the tests through stubs/servers");
		}
		return value;
	}

	static ByteBuffer bytes(String s) {
		return ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return how much each of getCloudStats' counters rose: get, put, post, delete, head, list,
	 *         bytes sent, bytes received
	 */
	static long[] rise(long[] before, long[] after) {
		long[] rise = new long[before.length];
		for (int i = 0; i < before.length; i++) {
			// Works index by index, so after must be at least as long as before; for example,
			// before {3,0} and after {5,2} give {2,2}.
			rise[i] = after[i] - before[i];
		}
		return rise;
	}
}

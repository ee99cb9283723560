/*
 * Counts a provider's requests by HTTP method and its bytes moved, each in an AtomicLong so
 * concurrent requests can update without locking. toLongArray gives the host the numbers in a
 * fixed order.
 */
package com.syrerio.dsm.cloud.api;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the requests a provider sends and the bytes it moves; safe for concurrent use.
 */
public class CloudStats {

	private final AtomicLong getCount = new AtomicLong();
	private final AtomicLong putCount = new AtomicLong();
	private final AtomicLong postCount = new AtomicLong();
	private final AtomicLong deleteCount = new AtomicLong();
	private final AtomicLong headCount = new AtomicLong();
	private final AtomicLong listCount = new AtomicLong();
	private final AtomicLong bytesSent = new AtomicLong();
	private final AtomicLong bytesReceived = new AtomicLong();

	public void incrementGetCount() {
		getCount.incrementAndGet();
	}

	public void incrementPutCount() {
		putCount.incrementAndGet();
	}

	/**
	 * Adds count PUT requests at once, for an operation that sends several.
	 */
	public void incrementPutCount(int count) {
		putCount.addAndGet(count);
	}

	public void incrementPostCount() {
		postCount.incrementAndGet();
	}

	public void incrementDeleteCount() {
		deleteCount.incrementAndGet();
	}

	/**
	 * Adds count DELETE requests at once.
	 */
	public void incrementDeleteCount(int count) {
		deleteCount.addAndGet(count);
	}

	public void incrementHeadCount() {
		headCount.incrementAndGet();
	}

	public void incrementListCount() {
		listCount.incrementAndGet();
	}

	public void addBytesSent(long bytes) {
		bytesSent.addAndGet(bytes);
	}

	public void addBytesReceived(long bytes) {
		bytesReceived.addAndGet(bytes);
	}

	/**
	 * @return the counters in this order: 0 GET, 1 PUT, 2 POST, 3 DELETE, 4 HEAD, 5 LIST requests,
	 *         6 bytes sent, 7 bytes received
	 */
	public long[] toLongArray() {
		// Each counter is read on its own, so a snapshot taken during traffic can mix values from
		// slightly different moments.
		return new long[] { getCount.get(), putCount.get(), postCount.get(), deleteCount.get(), headCount.get(),
				listCount.get(), bytesSent.get(), bytesReceived.get() };
	}
}

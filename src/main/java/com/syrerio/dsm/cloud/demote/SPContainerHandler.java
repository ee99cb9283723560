/*
 * Keeps readers apart from logging. add puts a record on a static queue that every instance
 * shares. run, on its own thread, blocks on that queue and traces each record in arrival order
 * until the thread is interrupted.
 */
package com.syrerio.dsm.cloud.demote;

import com.syrerio.dsm.cloud.api.CloudStorageClass;
import com.syrerio.dsm.cloud.log.Log;

import java.util.AbstractMap.SimpleEntry;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Records the containers that were read, with their storage class. Readers add records; the
 * handler's thread takes them as they come and traces each one.
 */
public class SPContainerHandler implements Runnable {

	private static final BlockingQueue<Map.Entry<String, CloudStorageClass>> containers = new LinkedBlockingQueue<>();

	/**
	 * Records a container that was read and its storage class.
	 */
	public static void add(String containerPath, CloudStorageClass storageClass) {
		// The queue is unbounded, so offer always succeeds and readers never block.
		containers.offer(new SimpleEntry<>(containerPath, storageClass));
	}

	@Override
	public void run() {
		final String METHOD = "run";
		try {
			while (true) {
				Map.Entry<String, CloudStorageClass> container = containers.take();
				Log.trace(this, METHOD, "Container %s read; storage class %s", container.getKey(), container.getValue());
			}
		} catch (InterruptedException e) {
			// An interrupt ends the loop; records still queued stay there.
			Log.exception(this, METHOD, e);
		}
	}
}

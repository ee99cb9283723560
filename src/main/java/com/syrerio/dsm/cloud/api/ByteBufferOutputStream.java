/*
 * Adapts a ByteBuffer to OutputStream, so code that writes to a stream fills a caller's buffer
 * directly and advances its position.
 */
package com.syrerio.dsm.cloud.api;

import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Writes into a buffer at its position; writing past its limit throws BufferOverflowException.
 */
public class ByteBufferOutputStream extends OutputStream {

	private final ByteBuffer buffer;

	public ByteBufferOutputStream(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public void write(int b) {
		// Only the low eight bits of b are stored, as the OutputStream contract requires.
		buffer.put((byte) b);
	}

	@Override
	public void write(byte[] b, int off, int len) {
		buffer.put(b, off, len);
	}
}

/*
 * Adapts a ByteBuffer to InputStream, so code that expects a stream can read the buffer's bytes
 * without copying them.
 */
package com.syrerio.dsm.cloud.api;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads a buffer from its position to its limit; the buffer's position moves as bytes are read.
 */
public class ByteBufferInputStream extends InputStream {

	private final ByteBuffer buffer;

	public ByteBufferInputStream(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public int read() {
		if (!buffer.hasRemaining()) {
			return -1;
		}
		// Masking turns a signed byte into 0..255, so the byte -1 comes back as 255 and is not
		// taken for end of stream.
		return buffer.get() & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		if (len == 0) {
			return 0;
		}
		if (!buffer.hasRemaining()) {
			return -1;
		}
		int count = Math.min(len, buffer.remaining());
		buffer.get(b, off, count);
		return count;
	}

	/**
	 * Exactly the bytes that remain to be read.
	 */
	@Override
	public int available() {
		return buffer.remaining();
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public synchronized void mark(int readlimit) {
		// readlimit is ignored: the buffer keeps every byte, so reset works however far reading
		// has gone, and reset without a mark throws InvalidMarkException.
		buffer.mark();
	}

	@Override
	public synchronized void reset() {
		buffer.reset();
	}
}

package com.syrerio.dsm.cloud.api;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * One stream over a header's bytes followed by a buffer's bytes; the buffers' positions move as
 * bytes are read.
 */
public class DualByteBufferInputStream extends InputStream {

	private final ByteBuffer header;
	private final ByteBuffer buffer;

	public DualByteBufferInputStream(ByteBuffer header, ByteBuffer buffer) {
		this.header = header;
		this.buffer = buffer;
	}

	/**
	 * Sets both buffers back to their first byte.
	 */
	public void rewind() {
		header.rewind();
		buffer.rewind();
	}

	/**
	 * @return the bytes of both, from the first byte of each to its limit
	 */
	public long length() {
		return (long) header.limit() + buffer.limit();
	}

	/** The header while it has bytes left, then the buffer. */
	private ByteBuffer current() {
		return header.hasRemaining() ? header : buffer;
	}

	@Override
	public int read() {
		ByteBuffer current = current();
		return current.hasRemaining() ? current.get() & 0xFF : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		ByteBuffer current = current();
		if (len == 0) {
			return 0;
		}
		if (!current.hasRemaining()) {
			return -1;
		}
		int count = Math.min(len, current.remaining());
		current.get(b, off, count);
		return count;
	}

	@Override
	public int available() {
		return header.remaining() + buffer.remaining();
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public synchronized void mark(int readlimit) {
		header.mark();
		buffer.mark();
	}

	@Override
	public synchronized void reset() {
		header.reset();
		buffer.reset();
	}
}

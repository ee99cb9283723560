/*
 * Lets a header and a payload be sent as one stream without copying them together. Reading drains
 * the header first. length reports the full size whatever the positions, and rewind, or mark and
 * reset, restore both buffers so the stream can be read again.
 */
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
	private final ByteBufferInputStream headerStream;
	private final ByteBufferInputStream bufferStream;

	public DualByteBufferInputStream(ByteBuffer header, ByteBuffer buffer) {
		this.header = header;
		this.buffer = buffer;
		this.headerStream = new ByteBufferInputStream(header);
		this.bufferStream = new ByteBufferInputStream(buffer);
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
		// Limits, not positions, are summed, so the result is the same before and after reading;
		// the long cast keeps two large int limits from overflowing.
		return (long) header.limit() + buffer.limit();
	}

	/** The header while it has bytes left, then the buffer. */
	private ByteBufferInputStream current() {
		return header.hasRemaining() ? headerStream : bufferStream;
	}

	@Override
	public int read() {
		return current().read();
	}

	@Override
	public int read(byte[] b, int off, int len) {
		// A read never spans both buffers: with 4 header bytes left, a read of 10 returns 4, and
		// the next read starts on the buffer.
		return current().read(b, off, len);
	}

	@Override
	public int available() {
		return headerStream.available() + bufferStream.available();
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public synchronized void mark(int readlimit) {
		headerStream.mark(readlimit);
		bufferStream.mark(readlimit);
	}

	@Override
	public synchronized void reset() {
		headerStream.reset();
		bufferStream.reset();
	}
}

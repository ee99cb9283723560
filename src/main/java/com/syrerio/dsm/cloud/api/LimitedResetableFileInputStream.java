package com.syrerio.dsm.cloud.api;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Stops reads after limit bytes counted from where the stream starts, and implements mark/reset by
 * seeking the wrapped file's channel.
 */
public class LimitedResetableFileInputStream extends FilterInputStream {
    /** User specified byte read limit */
    private final long limit;

    private FileChannel channel;

    /**
     * Bytes consumed through this stream, counted from where the stream starts; reset moves it
     * back by as many bytes as it moves the file position.
     */
    private long currentLocation = 0;

    /**
     * -1 means no mark; reset throws until a mark has been taken successfully.
     */
    private long mark = -1;



    public LimitedResetableFileInputStream(final FileInputStream in, final long limit) {
        super(in);
        if (limit < 0) {
            throw new IllegalArgumentException("A limit is less than 0 is not allowed.");
        }
        this.limit = limit;
        this.channel = in.getChannel();
    }


    /*
     * (non-Javadoc)
     * 
     * @see java.io.FilterInputStream#read()
     */
    @Override
    public int read() throws IOException {

        if (currentLocation == limit) {
            return -1;
        }

        int value = in.read();
        if (value != -1) {
            currentLocation++;
        }

        return value;
    }


    /*
     * (non-Javadoc)
     * 
     * @see java.io.FilterInputStream#read(byte[])
     */
    @Override
    public int read(final byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }


    /*
     * (non-Javadoc)
     * 
     * @see java.io.FilterInputStream#read(byte[], int, int)
     */
    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {

        if (currentLocation == limit) {
            return -1;
        }

        long readUpTo = len;
        if (len >= 0) {
            // Clamp to the remaining budget. For example, with limit 100, currentLocation 90 and
            // len 64, at most 10 bytes are read. A negative len is passed to the wrapped stream
            // unchanged.
            readUpTo = Math.min(len, limit - currentLocation);
        }

        int bytesRead = in.read(b, off, (int) readUpTo);

        if (bytesRead > 0) {
            currentLocation += bytesRead;
        }
        return bytesRead;
    }


    /*
     * (non-Javadoc)
     * 
     * @see java.io.FilterInputStream#skip(long)
     */
    @Override
    public long skip(final long n) throws IOException {

        // Never skips past limit. For example, with limit 100, currentLocation 95 and n 20, at
        // most 5 bytes are skipped.
        long bytesToSkip = Math.min(n, limit - currentLocation);
        long skippedBytes = in.skip(bytesToSkip);
        currentLocation += skippedBytes;
        return skippedBytes;
    }


    /*
     * Note: Even though we will be wrapping a FileInputStream, it is not safe
     * to use this to determine how much more we can read, because our limit may
     * be greater than the length of the actual file itself.
     * 
     * Best to leave it up to the user to ensure that the limit is less than the
     * file length.
     */

    /*
     * (non-Javadoc)
     * 
     * @see java.io.FilterInputStream#available()
     */
    @Override
    public int available() throws IOException {

        if (currentLocation >= limit) {
            return 0;
        }
        else {
            return (int) Math.min(limit - currentLocation, Integer.MAX_VALUE);
        }
    }


    /*
     * (non-Javadoc)
     * 
     * @see java.io.FilterInputStream#close()
     */
    @Override
    public void close() throws IOException {
        in.close();
    }


    @Override
    public synchronized void reset() throws IOException {
        if (mark == -1) {
            throw new IOException("Mark Not Set");
        }
        // A FileInputStream and its channel share one file position, so seeking the channel also
        // rewinds the stream.
        currentLocation -= channel.position() - mark;
        channel.position(mark);
    }


    @Override
    public synchronized void mark(final int readlimit) {
        // readlimit is ignored. The mark is a file offset, so it stays valid however far the
        // stream reads afterwards.
        try {
            mark = channel.position();
        }
        catch (final IOException ioe) {
            mark = -1;
        }
    }


    @Override
    public boolean markSupported() {
        return true;
    }



}

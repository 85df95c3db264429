/*
 * Wraps a stream in a DataInputStream and counts each read against a declared length, so a read
 * past the end of the pack fails with EOFException before the stream is touched.
 */
package com.alibaba.wukong.auth;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input of the pack reader: big-endian primitives from a stream of known length.
 */
public class MessageInput {

    private final DataInputStream in;
    private final int length;
    private int position;

    public MessageInput(InputStream in, int length) {
        this.in = new DataInputStream(in);
        this.length = length;
    }

    public boolean hasMore() {
        return position < length;
    }

    private void take(int n) throws IOException {
        // The check is written as n > length - position rather than position + n > length, which
        // avoids int overflow for a large n; a negative n is refused too. For example, with length
        // 10 and position 8, readInt fails but readByte succeeds.
        if (n < 0 || n > length - position) {
            throw new EOFException("pack truncated");
        }
        position += n;
    }

    public int readByte() throws IOException {
        take(1);
        return in.readUnsignedByte();
    }

    public int readInt() throws IOException {
        take(4);
        return in.readInt();
    }

    public long readLong() throws IOException {
        take(8);
        return in.readLong();
    }

    public double readDouble() throws IOException {
        take(8);
        return in.readDouble();
    }

    public byte[] readBytes(int n) throws IOException {
        take(n);
        byte[] bytes = new byte[n];
        in.readFully(bytes);
        return bytes;
    }
}

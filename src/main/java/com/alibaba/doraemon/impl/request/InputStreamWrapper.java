/*
 * Wraps a response stream so each bulk read first checks whether its VolleyRequest was cancelled,
 * then reports the read's return value to an optional monitor. The single-byte read goes through
 * the bulk read, so both steps apply to it too.
 */
package com.alibaba.doraemon.impl.request;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 读取时把读到的字节数报给 monitor；请求取消后读取抛出 IOException
 */
public class InputStreamWrapper extends FilterInputStream {

    public interface InputStreamMonitor {
        void onReadCount(int readCount);
    }

    private final VolleyRequest<?> mRequest;
    private InputStreamMonitor mMonitor;

    public InputStreamWrapper(InputStream in, VolleyRequest<?> request) {
        super(in);
        mRequest = request;
    }

    public void setMonitor(InputStreamMonitor monitor) {
        mMonitor = monitor;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // Masking with 0xff turns bytes 128..255 into positive ints and leaves -1 for end of
        // stream; for example, byte -1 becomes 255.
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        if (mRequest.isCanceled()) {
            throw new IOException(BasicNetwork.Content.ERROR_MSG_IS_CANCEL);
        }
        int n = super.read(buffer, offset, count);
        if (mMonitor != null) {
            // Passes n exactly as returned, so the monitor also sees -1 at end of stream.
            mMonitor.onReadCount(n);
        }
        return n;
    }
}

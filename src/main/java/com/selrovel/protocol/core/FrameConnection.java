package com.selrovel.protocol.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * One socket of the long connection, either side: frames are written whole, one at a time, and
 * run() reads frame after frame until the stream fails.
 */
public abstract class FrameConnection implements Runnable {

    protected final Socket socket;
    private final OutputStream out;

    protected FrameConnection(Socket socket) throws IOException {
        this.socket = socket;
        this.out = new BufferedOutputStream(socket.getOutputStream());
    }

    public void send(Message message) throws IOException {
        synchronized (out) {
            FrameCodec.write(message, out);
        }
    }

    @Override
    public void run() {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            while (true) {
                onFrame(FrameCodec.read(in));
            }
        } catch (IOException e) {
            onFailed(e);
        }
    }

    /** A frame read; called on the reading thread. */
    protected abstract void onFrame(Message message);

    /** The stream failed or ended; no more frames come. */
    protected abstract void onFailed(IOException e);
}

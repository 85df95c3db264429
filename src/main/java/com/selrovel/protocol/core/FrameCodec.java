package com.selrovel.protocol.core;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the frames of the long connection. One frame is one message:
 * <pre>
 * u32 length                 big-endian, number of bytes that follow
 * start line '\n'            a request's URL (always starts with '/') or a response's status code
 * (name ': ' value '\n')*    headers in UTF-8; a name may repeat; "mid: id n" pairs a response
 *                            with its request, "dt: p" names the payload codec
 * '\n'                       end of headers
 * payload                    the remaining bytes, possibly none
 * </pre>
 * Both sides may send requests: the client its RPCs, auth ("/reg") and heartbeats ("/!"), the
 * server its pushes ("/s/topic", "/push/...").
 */
public class FrameCodec {

    /**
     * Larger frames are refused as corrupt.
     */
    public static final int MAX_FRAME = 16 * 1024 * 1024;

    public static void write(Message message, OutputStream out) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        StringBuilder head = new StringBuilder();
        if (message instanceof Request) {
            head.append(((Request) message).url());
        } else {
            head.append(((Response) message).startLine());
        }
        head.append('\n');
        for (Map.Entry<String, List<String>> e : message.headers().entrySet()) {
            for (String value : e.getValue()) {
                head.append(e.getKey()).append(": ").append(value.replace('\n', ' ')).append('\n');
            }
        }
        head.append('\n');
        body.write(head.toString().getBytes("UTF-8"));
        if (message.payload() != null) {
            body.write(message.payload());
        }
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(body.size());
        body.writeTo(data);
        data.flush();
    }

    /**
     * Blocks for one whole frame; an end of stream throws EOFException.
     */
    public static Message read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int length = data.readInt();
        if (length < 0 || length > MAX_FRAME) {
            throw new IOException("bad frame length " + length);
        }
        byte[] frame = new byte[length];
        data.readFully(frame);

        int pos = 0;
        String startLine = null;
        Message message = null;
        while (true) {
            int end = indexOf(frame, pos);
            if (end < 0) {
                throw new IOException("bad frame head");
            }
            String line = new String(frame, pos, end - pos, "UTF-8");
            pos = end + 1;
            if (startLine == null) {
                startLine = line;
                if (line.startsWith("/")) {
                    message = new Request(line);
                } else {
                    try {
                        message = new Response(Integer.parseInt(line.trim()));
                    } catch (NumberFormatException e) {
                        throw new IOException("bad start line " + line);
                    }
                }
            } else if (line.length() == 0) {
                break;
            } else {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    Message.addHeader(message.headers, line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        }
        if (pos < frame.length) {
            byte[] payload = new byte[frame.length - pos];
            System.arraycopy(frame, pos, payload, 0, payload.length);
            message.payload = payload;
        }
        message.idFromHeader();
        return message;
    }

    private static int indexOf(byte[] bytes, int from) {
        for (int i = from; i < bytes.length; i++) {
            if (bytes[i] == '\n') {
                return i;
            }
        }
        return -1;
    }
}

package com.selrovel.protocol.core;

import android.os.Bundle;

import com.selrovel.protocol.attribute.Attributes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Carries messages between the app process and LWPService in a Bundle: "url" or "code", one
 * string-array entry per header under "h:" + name, and "payload".
 */
public class BundleCodec {

    public static Bundle encode(Message message) {
        Bundle bundle = new Bundle();
        if (message instanceof Request) {
            bundle.putString("url", ((Request) message).url());
            bundle.putLong("timeout", ((Request) message).getTimeout());
        } else {
            bundle.putInt("code", ((Response) message).startLine());
        }
        for (Map.Entry<String, List<String>> e : message.headers().entrySet()) {
            bundle.putStringArray("h:" + e.getKey(), e.getValue().toArray(new String[0]));
        }
        bundle.putByteArray("payload", message.payload());
        return bundle;
    }

    /**
     * A decoded request is marked REMOTE, so its response goes back to the other process.
     */
    public static Message decode(Bundle bundle) {
        Message message;
        if (bundle.containsKey("url")) {
            Request request = new Request(bundle.getString("url"));
            request.setTimeout(bundle.getLong("timeout"));
            request.attr(Attributes.REMOTE).set(true);
            message = request;
        } else {
            message = new Response(bundle.getInt("code"));
        }
        for (String key : bundle.keySet()) {
            if (key.startsWith("h:")) {
                for (String value : bundle.getStringArray(key)) {
                    Message.addHeader(message.headers, key.substring(2), value);
                }
            }
        }
        message.payload = bundle.getByteArray("payload");
        message.idFromHeader();
        return message;
    }

    /**
     * The pieces of one message sent in several bundles; bundle is the piece that named the total.
     */
    public static class ChunkMessage {
        public Bundle bundle;
        public int total = -1;
        public List<byte[]> chunks = new ArrayList<byte[]>();
        private final List<Integer> seqs = new ArrayList<Integer>();

        /**
         * Keeps the chunks ordered by seq.
         */
        public void addChunk(int seq, byte[] chunk) {
            int i = 0;
            while (i < seqs.size() && seqs.get(i) < seq) {
                i++;
            }
            seqs.add(i, seq);
            chunks.add(i, chunk == null ? new byte[0] : chunk);
        }

        public boolean isIncomplete() {
            return bundle == null || total < 0 || chunks.size() < total;
        }
    }
}

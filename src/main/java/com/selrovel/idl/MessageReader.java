/*
 * Decodes one tagged pack value per getNextValue call from a MessageInput, reading the one-byte
 * tag and then the data that tag implies. LIST and MAP recurse, so nested values come back as
 * ArrayList and LinkedHashMap, the map keeping the wire order of its pairs. A tag outside 0 to 9
 * raises IOException.
 */
package com.selrovel.idl;

import com.alibaba.wukong.auth.MessageInput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the values MessageWriter wrote: Boolean, Integer, Long, Double, String, byte[],
 * List and Map (a model comes back as a Map of field id to value; Converter builds the model).
 */
public class MessageReader {

    private final MessageInput in;

    public MessageReader(MessageInput in) {
        this.in = in;
    }

    public boolean hasMore() {
        return in.hasMore();
    }

    public Object getNextValue() throws IOException {
        int tag = in.readByte();
        switch (tag) {
            case MessageWriter.NULL:
                return null;
            case MessageWriter.TRUE:
                return Boolean.TRUE;
            case MessageWriter.FALSE:
                return Boolean.FALSE;
            case MessageWriter.INT:
                return in.readInt();
            case MessageWriter.LONG:
                return in.readLong();
            case MessageWriter.DOUBLE:
                return in.readDouble();
            case MessageWriter.STRING:
                // The length is read before the bytes because the argument is evaluated first;
                // e.g. tag 6, length 2, then two bytes give a string decoded from those two UTF-8
                // bytes.
                return new String(in.readBytes(in.readInt()), "UTF-8");
            case MessageWriter.BYTES:
                return in.readBytes(in.readInt());
            case MessageWriter.LIST: {
                int n = in.readInt();
                List<Object> list = new ArrayList<Object>();
                for (int i = 0; i < n; i++) {
                    list.add(getNextValue());
                }
                return list;
            }
            case MessageWriter.MAP: {
                int n = in.readInt();
                Map<Object, Object> map = new LinkedHashMap<Object, Object>();
                for (int i = 0; i < n; i++) {
                    // The key is read into its own variable first so it comes off the stream ahead
                    // of its value.
                    Object key = getNextValue();
                    map.put(key, getNextValue());
                }
                return map;
            }
            default:
                throw new IOException("bad pack tag " + tag);
        }
    }
}

/*
 * Appends pack-encoded values to an in-memory buffer, one write call per top-level value, with
 * toByteArray returning everything written so far. Lists, arrays, maps and models recurse through
 * write, so nesting follows the value's own structure. Short and Byte are widened to INT and Float
 * to DOUBLE, so a reader gets Integer and Double back. Types with no branch, such as int[] or
 * other non-byte primitive arrays, raise IOException.
 */
package com.selrovel.idl;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

/**
 * Writes values in the pack format. Each value is a one-byte tag then its data, big-endian:
 * NULL, TRUE, FALSE; INT (4 bytes: Integer, Short, Byte); LONG (8); DOUBLE (8: Double, Float);
 * STRING and BYTES (u32 length + bytes, strings in UTF-8); LIST (u32 count + values: collections
 * and arrays); MAP (u32 count + key, value pairs). A Marshal model is a MAP from field id (INT)
 * to value, its null fields left out.
 */
public class MessageWriter {

    /**
     * Tag bytes shared with MessageReader; a change here changes the wire format both sides must
     * agree on.
     */
    static final int NULL = 0, TRUE = 1, FALSE = 2, INT = 3, LONG = 4, DOUBLE = 5, STRING = 6, BYTES = 7, LIST = 8, MAP = 9;

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    public void write(Object value) throws IOException {
        if (value == null) {
            out.writeByte(NULL);
        } else if (value instanceof Boolean) {
            out.writeByte((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            out.writeByte(INT);
            out.writeInt(((Number) value).intValue());
        } else if (value instanceof Long) {
            out.writeByte(LONG);
            out.writeLong((Long) value);
        } else if (value instanceof Double || value instanceof Float) {
            out.writeByte(DOUBLE);
            out.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof String) {
            byte[] utf8 = ((String) value).getBytes("UTF-8");
            out.writeByte(STRING);
            out.writeInt(utf8.length);
            out.write(utf8);
        } else if (value instanceof byte[]) {
            out.writeByte(BYTES);
            out.writeInt(((byte[]) value).length);
            out.write((byte[]) value);
        } else if (value instanceof Collection) {
            out.writeByte(LIST);
            out.writeInt(((Collection<?>) value).size());
            for (Object item : (Collection<?>) value) {
                write(item);
            }
        } else if (value instanceof Object[]) {
            out.writeByte(LIST);
            out.writeInt(((Object[]) value).length);
            for (Object item : (Object[]) value) {
                write(item);
            }
        } else if (value instanceof Map) {
            out.writeByte(MAP);
            out.writeInt(((Map<?, ?>) value).size());
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                write(e.getKey());
                write(e.getValue());
            }
        } else if (value instanceof Marshal) {
            writeModel(value);
        } else {
            throw new IOException("can not pack " + value.getClass());
        }
    }

    /**
     * Two passes are needed because the pair count precedes the pairs: the first snapshots every
     * field value and counts the non-null ones, the second writes id and value for those. E.g.
     * ResultError with code "E1" and reason null gives MAP, count 1, INT 1, STRING "E1".
     */
    private void writeModel(Object model) throws IOException {
        Map<Integer, Field> fields = Converter.fields(model.getClass());
        int count = 0;
        Object[] values = new Object[fields.size()];
        int i = 0;
        try {
            for (Field f : fields.values()) {
                values[i] = f.get(model);
                if (values[i++] != null) {
                    count++;
                }
            }
        } catch (IllegalAccessException e) {
            throw new IOException(e);
        }
        out.writeByte(MAP);
        out.writeInt(count);
        i = 0;
        // Relies on keySet and values of the same map walking the fields in the same order, so
        // values[i] matches this id.
        for (Integer id : fields.keySet()) {
            Object value = values[i++];
            if (value != null) {
                write(id);
                write(value);
            }
        }
    }

    public byte[] toByteArray() {
        return bytes.toByteArray();
    }

    public void close() throws IOException {
        out.close();
    }
}

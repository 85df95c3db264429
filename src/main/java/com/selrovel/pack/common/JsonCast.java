/*
 * Converts between byte payloads and objects with fastjson. It implements Cast for a single value,
 * for a JSON array whose elements each get their own type, and for serializing a response object.
 * Each serialization builds a fresh SerializeWriter through getJSONResponseWriter and closes it
 * afterwards.
 */
package com.selrovel.pack.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.SerializeWriter;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

public class JsonCast implements Cast{

    protected JsonCast(){}

    /**
     * Writes slashes and tabs as escapes, writes repeated references in full instead of as
     * reference markers, and leaves fields unsorted by name.
     */
    static SerializeWriter getJSONResponseWriter() {
        SerializeWriter writer = new SerializeWriter();
        writer.config(SerializerFeature.WriteSlashAsSpecial, true);
        writer.config(SerializerFeature.WriteTabAsSpecial, true);
        writer.config(SerializerFeature.DisableCircularReferenceDetect, true);
        writer.config(SerializerFeature.SortField, false);
        return writer;
    }

    @Override
    public Object cast(byte[] payload, Type type) throws IOException, Exception {
        return payload == null ? null : JSON.parseObject(payload, type);
    }

    @Override
    public Object[] cast(byte[] content, Type types[]) throws IOException, Exception {

        if(content == null)
            return null;

        // The bytes are decoded as UTF-8 first, then element i of the array is parsed as types[i].
        List<Object> list = JSON.parseArray(new String(content, "UTF8"), types);
        Object obj[] = new Object[list.size()];
        return list.toArray(obj);
    }


    @Override
    public byte[] cast(Object response, boolean single) throws IOException, Exception {

        if(response == null)
            return new byte[0];

        SerializeWriter jsonWriter = null;
        try {
            jsonWriter = getJSONResponseWriter();

            final JSONSerializer serializer = new JSONSerializer(jsonWriter);
            serializer.write(response);
            byte[] result = jsonWriter.toBytes("UTF-8");
            return result;

        } finally {
            if (jsonWriter != null) {
                try {
                    jsonWriter.close();
                } catch (Exception ee) {

                }
            }
        }

    }
}

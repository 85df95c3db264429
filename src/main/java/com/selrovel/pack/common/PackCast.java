/*
 * Implements Cast over the MessageReader and MessageWriter format, so a payload is a sequence of
 * packed values. Reading one value takes only the first value in the bytes. Reading several takes
 * every value and requires exactly one per requested type, and Converter turns the raw values into
 * the requested types. Writing emits one value, or one value per array element when single is
 * false and the response is an array, which is the shape the multi-value reader expects.
 */
package com.selrovel.pack.common;

import com.alibaba.wukong.auth.MessageInput;
import com.selrovel.idl.Converter;
import com.selrovel.idl.MessageReader;
import com.selrovel.idl.MessageWriter;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PackCast implements Cast{

    protected PackCast(){}

    @Override
    public Object cast(byte[] payload, Type type) throws Exception {
        if(payload == null)
            return null;

        ByteArrayInputStream baos = null;
        try {
            baos = new ByteArrayInputStream(payload);
            MessageReader packReader = new MessageReader(new MessageInput(baos, payload.length));
            // Any bytes after the first value are ignored.
            Object rawData = packReader.getNextValue();
            return Converter.castByType(type, rawData);
        } finally{
            if(baos != null) {
                try {
                    baos.close();
                } catch (Exception ee) {
                }
            }
        }
    }

    @Override
    public Object[] cast(byte[] rawContent, Type[] types) throws Exception {
        if(rawContent == null)
            return null;

        ByteArrayInputStream baos = null;
        try {
            baos = new ByteArrayInputStream(rawContent);
            MessageReader reader = new MessageReader(new MessageInput(baos,
                    rawContent.length));
            List<Object> list = new ArrayList<Object>();
            while (reader.hasMore()) {
                list.add(reader.getNextValue());
            }

            // Three decoded values against two types, for example, end in the "pack error"
            // exception rather than a partial result.
            if(list.size() == types.length) {
                return Converter.batchCast(types, list.toArray());
            }

            throw new Exception("pack error");

        } finally {
            if(baos != null) {
                try {
                    baos.close();
                } catch (Exception ee) {
                }
            }
        }
    }


    @Override
    public byte[] cast(Object response, boolean single) throws Exception {
        MessageWriter packWriter = null;
        try {
            packWriter = new MessageWriter();
            // With single true an array is written as one value; with single false, new
            // Object[]{1, "a"} is written as two separate values.
            if (single) {
                packWriter.write(response);
            } else {
                Class clazz = response.getClass();
                if(!clazz.isArray()){
                    packWriter.write(response);
                } else {
                    for (int i = 0, len = Array.getLength(response); i < len; i++) {
                        Object arrayItem = Array.get(response, i);
                        packWriter.write(arrayItem);
                    }
                }
            }
            return packWriter.toByteArray();
        } finally{
            if(packWriter != null) {
                try {
                    packWriter.close();
                } catch (Exception ee) {
                }
            }
        }


    }
}

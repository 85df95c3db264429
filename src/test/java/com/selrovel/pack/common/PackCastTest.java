/*
 * Tests the Cast codecs from CastFactory: a round trip of SampleModel through bytes, decoding of
 * call arguments against a Type array, and choosing the JSON or pack codec by a data type string.
 * As these tests use it, the boolean passed when encoding is true for a single value and false for
 * an argument array.
 */
package com.selrovel.pack.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selrovel.idl.SampleModel;

import org.junit.Test;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PackCastTest {

    @Test
    public void modelWithEveryFieldShapeGoesBothWays() throws Exception {
        SampleModel child = new SampleModel();
        child.name = "child";
        SampleModel model = new SampleModel();
        // 2^40 is beyond int range, so id must come back as the same long, not narrowed.
        model.id = 1L << 40;
        model.count = 7;
        model.name = "名字";
        model.flag = Boolean.TRUE;
        model.data = new byte[]{0, 1, (byte) 255};
        model.ids = Arrays.asList(3L, 4L);
        model.extension = new HashMap<String, String>();
        model.extension.put("k", "v");
        model.parent = child;
        model.children = Arrays.asList(child, child);

        Cast cast = CastFactory.getCast(null);
        // The class given on decode makes the result a SampleModel, including its nested parent
        // and children.
        SampleModel back = (SampleModel) cast.cast(cast.cast(model, true), SampleModel.class);

        assertEquals(model.id, back.id);
        assertEquals(model.count, back.count);
        assertEquals("名字", back.name);
        assertEquals(Boolean.TRUE, back.flag);
        assertArrayEquals(model.data, back.data);
        assertEquals(Arrays.asList(3L, 4L), back.ids);
        assertEquals("v", back.extension.get("k"));
        assertEquals("child", back.parent.name);
        assertEquals(2, back.children.size());
        assertEquals("child", back.children.get(1).name);
        // A field that was never set stays null after the round trip instead of defaulting to 0.
        assertNull(back.parent.id);
    }

    @Test
    public void callArgumentsAreOneValueEachAndTheCountMustMatch() throws Exception {
        Cast cast = CastFactory.getCast("p");
        // An anonymous TypeHolder subclass captures List<Long> as a Type.
        Type listOfLong = new TypeHolder<List<Long>>() {}.getType();
        // an Integer on the wire becomes the Long the type asks for
        byte[] payload = cast.cast(new Object[]{"a", Arrays.asList(1, 2)}, false);

        // Each Type decodes one argument, in order.
        Object[] args = cast.cast(payload, new Type[]{String.class, listOfLong});
        assertEquals("a", args[0]);
        assertEquals(Arrays.asList(1L, 2L), args[1]);

        try {
            // Two values on the wire against only one Type must fail with "pack error".
            cast.cast(payload, new Type[]{String.class});
            fail();
        } catch (Exception e) {
            assertEquals("pack error", e.getMessage());
        }
    }

    @Test
    public void jsonIsChosenByItsDataType() throws Exception {
        Cast cast = CastFactory.getCast("j");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("a", 1);
        // "j" gives a JSON codec whose output is exactly {"a":1}, and "p" gives a PackCast.
        assertEquals("{\"a\":1}", new String(cast.cast(map, true), "UTF-8"));
        assertTrue(CastFactory.getCast("p") instanceof PackCast);
    }
}

/*
 * A test model for IDL marshalling that holds one field of each shape: boxed numbers, string,
 * boolean, bytes, a list, a map, a nested model and a list of models, each tagged with its
 * FieldId. decode stores a value by casting it into the field whose id matches, so the decoder
 * must pass exactly these types. An unknown id is ignored, and a value of the wrong type throws
 * ClassCastException.
 */
package com.selrovel.idl;

import java.util.List;
import java.util.Map;

/**
 * A model with every field shape the IDL models use.
 */
public final class SampleModel implements Marshal {

    @FieldId(1)
    public Long id;

    @FieldId(2)
    public Integer count;

    @FieldId(3)
    public String name;

    @FieldId(4)
    public Boolean flag;

    @FieldId(5)
    public byte[] data;

    @FieldId(6)
    public List<Long> ids;

    @FieldId(7)
    public Map<String, String> extension;

    @FieldId(8)
    public SampleModel parent;

    @FieldId(9)
    public List<SampleModel> children;

    @Override
    public void decode(int fieldId, Object value) {
        // The casts to generic lists and maps are unchecked, so element types are not verified
        // here.
        switch (fieldId) {
            case 1:
                id = (Long) value;
                break;
            case 2:
                count = (Integer) value;
                break;
            case 3:
                name = (String) value;
                break;
            case 4:
                flag = (Boolean) value;
                break;
            case 5:
                data = (byte[]) value;
                break;
            case 6:
                ids = (List<Long>) value;
                break;
            case 7:
                extension = (Map<String, String>) value;
                break;
            case 8:
                parent = (SampleModel) value;
                break;
            case 9:
                children = (List<SampleModel>) value;
                break;
        }
    }
}

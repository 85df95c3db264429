/*
 * Decoded reply carrying a single edge item and a list of them, filled by field id; unrecognised
 * ids are ignored and mismatched value types fail their cast.
 */
package com.selrovel.protocol.schedule;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.List;

public final class EdgeResponse implements Marshal {

    @FieldId(1)
    public EdgeItem edge;

    @FieldId(2)
    public List<EdgeItem> edges;

    @Override
    public void decode(int fieldId, Object fieldValue) {

        switch (fieldId) {
        case 1:
            edge = (EdgeItem) fieldValue;
            break;
        case 2:
            edges = (List<EdgeItem>) fieldValue;
            break;
        default:
            break;
        }
    }
}

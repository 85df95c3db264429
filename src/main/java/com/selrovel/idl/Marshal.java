package com.selrovel.idl;

/**
 * An IDL model: its public fields carry @FieldId, and the pack reader hands each field back
 * through decode, already converted to the field's declared type.
 */
public interface Marshal {
    void decode(int fieldId, Object fieldValue);
}

/*
 * Error model with a code and reason under field ids 1 and 2, filled field by field through
 * decode.
 */
package com.selrovel.idl.service;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * Error answer of an RPC (status 500 body).
 */
public final class ResultError implements Marshal {

    @FieldId(1)
    public String code;

    @FieldId(2)
    public String reason;

    public ResultError() {
    }

    public ResultError(String code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    @Override
    public void decode(int fieldId, Object fieldValue) {
        // Unknown field ids are ignored; a value for id 1 or 2 that is not a String throws
        // ClassCastException.
        switch (fieldId) {
            case 1:
                code = (String) fieldValue;
                break;
            case 2:
                reason = (String) fieldValue;
                break;
        }
    }

    @Override
    public String toString() {
        return "ResultError{" + code + ", " + reason + "}";
    }
}

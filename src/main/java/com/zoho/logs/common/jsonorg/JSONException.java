package com.zoho.logs.common.jsonorg;

/**
 * Thrown when JSON text cannot be read or written, a value has the wrong type for a getter, or a
 * key is absent or refused by the key validator. Unchecked, so put and get need no try.
 */
public class JSONException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JSONException(String message) {
        super(message);
    }

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}

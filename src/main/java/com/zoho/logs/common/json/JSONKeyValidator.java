package com.zoho.logs.common.json;

import com.zoho.logs.common.jsonorg.JSONException;
import com.zoho.logs.common.util.LogTypes;
import com.zoho.logs.common.util.Validator;

/**
 * Accepts the JSON keys that are valid field names ({@link LogTypes#FIELD_NAME_PATTERN}).
 */
public class JSONKeyValidator implements Validator<String, Object> {

    public static final JSONKeyValidator INSTANCE = new JSONKeyValidator();

    private JSONKeyValidator() {
    }

    /**
     * @return the key
     * @throws JSONException if the key is not a valid field name
     */
    @Override
    public Object validate(String key) {
        if (!LogTypes.FIELD_NAME_PATTERN.matcher(key).matches()) {
            throw new JSONException("Key \"" + key + "\" does not match " + LogTypes.FIELD_NAME_PATTERN.pattern());
        }
        return key;
    }
}

package com.zoho.logs.common.json.jacksontype.jsonorg;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonGenerator;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.SerializerProvider;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Handles JSONArray serialization
 *
 */
public class JSONArraySerializer extends StdSerializer<JSONArray> {

    private static final long serialVersionUID = 1L;

    public static final JSONArraySerializer INSTANCE = new JSONArraySerializer();

    public JSONArraySerializer() {
        super(JSONArray.class);
    }

    @Override
    public void serialize(JSONArray value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        gen.writeStartArray(value);
        for (Object item : value) {
            writeValue(item, gen, provider);
        }
        gen.writeEndArray();
    }

    /**
     * Writes one value of a JSONObject or JSONArray: JSONObject.NULL as null, anything else (nested
     * JSONObject and JSONArray included) with the serializer Jackson has for its type.
     */
    static void writeValue(Object item, JsonGenerator gen, SerializerProvider provider) throws IOException {
        if (item == JSONObject.NULL) {
            gen.writeNull();
        } else {
            provider.defaultSerializeValue(item, gen);
        }
    }
}

/*
 * Writes a JSONObject as a JSON object, one field per key in the map's key order; each value goes
 * through JSONArraySerializer.writeValue, so JSONObject.NULL comes out as null and nested objects
 * and arrays use their own registered serializers.
 */
package com.zoho.logs.common.json.jacksontype.jsonorg;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonGenerator;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.SerializerProvider;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Handles JSONObject serialization
 *
 */
public class JSONObjectSerializer extends StdSerializer<JSONObject> {

    private static final long serialVersionUID = 1L;

    public static final JSONObjectSerializer INSTANCE = new JSONObjectSerializer();

    public JSONObjectSerializer() {
        super(JSONObject.class);
    }

    @Override
    public void serialize(JSONObject value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // Passing value makes it the generator's current value while its fields are written.
        gen.writeStartObject(value);
        for (String key : value.keySet()) {
            gen.writeFieldName(key);
            JSONArraySerializer.writeValue(value.opt(key), gen, provider);
        }
        gen.writeEndObject();
    }
}

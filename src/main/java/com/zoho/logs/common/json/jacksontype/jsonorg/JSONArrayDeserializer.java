/*
 * Builds a JSONArray from a Jackson token stream. deserialize is entered with the parser on
 * START_ARRAY and reads tokens up to the matching END_ARRAY. It recurses into itself for nested
 * arrays and hands nested objects to JSONObjectDeserializer, which calls back here for arrays
 * inside objects. Each container comes from getInstance, and the key validator passes between
 * nested containers through context attributes.
 */
package com.zoho.logs.common.json.jacksontype.jsonorg;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.Validator;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonParser;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonToken;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.DeserializationContext;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

/**
 * Handles JSONArray deserialization
 *
 */
public class JSONArrayDeserializer extends JSONBaseDeserializer<JSONArray> {

    private static final long serialVersionUID = 1L;

    public static final JSONArrayDeserializer INSTANCE = new JSONArrayDeserializer();

    public JSONArrayDeserializer() {
        super(JSONArray.class);
    }

    @Override
    public JSONArray deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {

        JSONArray array = getInstance(ctxt);

        JsonToken t;
        // Each pass advances one token. A nested deserialize returns with the parser on its own
        // closing token, so the next nextToken moves past it instead of ending this array early.
        while ((t = jp.nextToken()) != JsonToken.END_ARRAY) {
            switch (t) {
                case START_ARRAY:
                    array.put(deserialize(jp, ctxt));
                    continue;

                case START_OBJECT:
                    array.put(JSONObjectDeserializer.INSTANCE.deserialize(jp, ctxt));
                    continue;

                case VALUE_STRING:
                    array.put(jp.getText());
                    continue;

                case VALUE_NULL:
                    // Null elements keep their position, so [1,null,2] gives three elements with
                    // JSONObject.NULL in the middle. JSONObjectDeserializer instead drops null
                    // fields.
                    array.put(JSONObject.NULL);
                    continue;

                case VALUE_TRUE:
                    array.put(Boolean.TRUE);
                    continue;

                case VALUE_FALSE:
                    array.put(Boolean.FALSE);
                    continue;

                case VALUE_NUMBER_INT:
                    // getNumberValue returns the boxed type the parser chose, e.g. Integer for 5
                    // and Long for 3000000000.
                    array.put(jp.getNumberValue());
                    continue;

                case VALUE_NUMBER_FLOAT:
                    array.put(jp.getNumberValue());
                    continue;

                case VALUE_EMBEDDED_OBJECT:
                    array.put(jp.getEmbeddedObject());
                    continue;

                default:
                    // Tokens such as FIELD_NAME or END_OBJECT do not belong inside an array and
                    // fail the whole read.
                    throw new JsonMappingException(jp, "Unrecognized or unsupported JsonToken type: " + t);
            }
        }

        return array;
    }

    @Override
    protected JSONArray getInstance(DeserializationContext ctxt) {
        Object instance = ctxt.getAttribute(INSTANCE_ATTRIBUTE);
        if(instance instanceof JSONArray) {
            // Clearing the attribute means the registered instance is filled only for the
            // outermost array. Nested calls reach this method again and get new instances.
            ctxt.setAttribute(INSTANCE_ATTRIBUTE, null); //clean up.
            JSONArray array = (JSONArray) instance;
            // The stored validator is what the new instances below are built with, so nested
            // containers share it.
            ctxt.setAttribute(VALIDATOR_ATTRIBUTE, array.getKeyValidator());
            return array;
        }

        @SuppressWarnings("unchecked")
        Validator<String, Object> keyValidator = (Validator<String, Object>) ctxt.getAttribute(VALIDATOR_ATTRIBUTE);
        return new JSONArray(keyValidator);
    }
}

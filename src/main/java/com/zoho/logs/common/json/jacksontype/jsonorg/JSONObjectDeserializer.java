/*
 * Builds a JSONObject from a Jackson token stream field by field. It recurses into itself for
 * nested objects and hands arrays to JSONArrayDeserializer. deserialize accepts the parser either
 * on START_OBJECT or already on the first FIELD_NAME. It stops at the first token that is not a
 * field name (normally END_OBJECT), so {} yields an object with no entries. getInstance consumes a
 * registered instance for the outermost object and shares its key validator through the context,
 * as in JSONArrayDeserializer.
 */
package com.zoho.logs.common.json.jacksontype.jsonorg;

import com.zoho.logs.common.jsonorg.JSONException;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.Validator;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonParser;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonToken;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.DeserializationContext;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

/**
 * Handles JSONObject deserialization
 *
 */
public class JSONObjectDeserializer extends JSONBaseDeserializer<JSONObject> {

    private static final long serialVersionUID = 1L;

    public static final JSONObjectDeserializer INSTANCE = new JSONObjectDeserializer();

    public JSONObjectDeserializer() {
        super(JSONObject.class);
    }

    @Override
    public JSONObject deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        JSONObject ob = getInstance(ctxt);
        // Ensure we have the correct token
        JsonToken t = jp.getCurrentToken();
        // START_OBJECT is skipped only when it is the current token; a nested call from the
        // START_OBJECT case always arrives on it.
        if (t == JsonToken.START_OBJECT) {
            t = jp.nextToken();
        }

        // The loop update also runs after each continue. It moves from the value just read, or
        // from a nested container's closing token, to the next field name.
        for (; t == JsonToken.FIELD_NAME; t = jp.nextToken()) {
            String fieldName = jp.getCurrentName();
            // Moves from the field name to its value token.
            t = jp.nextToken();
            try {
                switch (t) {
                    case START_ARRAY:
                        ob.put(fieldName, JSONArrayDeserializer.INSTANCE.deserialize(jp, ctxt));
                        continue;

                    case START_OBJECT:
                        ob.put(fieldName, deserialize(jp, ctxt));
                        continue;

                    case VALUE_STRING:
                        ob.put(fieldName, jp.getText());
                        continue;

                    // For example {"a":null} yields an object with no key a.
                    case VALUE_NULL:
                        // Null values are skipped.
                        continue;

                    case VALUE_TRUE:
                        ob.put(fieldName, Boolean.TRUE);
                        continue;

                    case VALUE_FALSE:
                        ob.put(fieldName, Boolean.FALSE);
                        continue;

                    case VALUE_NUMBER_INT:
                        ob.put(fieldName, jp.getNumberValue());
                        continue;

                    case VALUE_NUMBER_FLOAT:
                        ob.put(fieldName, jp.getNumberValue());
                        continue;

                    case VALUE_EMBEDDED_OBJECT:
                        ob.put(fieldName, jp.getEmbeddedObject());
                        continue;

                    default:
                        // Every handled case continues, so only unsupported tokens break out and
                        // reach the throw after the try.
                        break;
                }
            } catch (JSONException e) {
                // A JSONException raised by put is rethrown as a Jackson mapping error carrying
                // its message.
                throw new JsonMappingException(jp, "Failed to construct JSONObject: " + e.getMessage());
            }

            throw new JsonMappingException(jp, "Urecognized or unsupported JsonToken type: " + t);
        }

        return ob;
    }

    @Override
    protected JSONObject getInstance(DeserializationContext ctxt) {

        Object instance = ctxt.getAttribute(INSTANCE_ATTRIBUTE);
        if(instance instanceof JSONObject) {
            // Used once only, so nested objects get new instances instead of the registered one.
            ctxt.setAttribute(INSTANCE_ATTRIBUTE, null); //clean up.
            JSONObject ob = (JSONObject) instance;
            ctxt.setAttribute(VALIDATOR_ATTRIBUTE, ob.getKeyValidator());
            return ob;
        }

        @SuppressWarnings("unchecked")
        Validator<String, Object> keyValidator = (Validator<String, Object>) ctxt.getAttribute(VALIDATOR_ATTRIBUTE);
        return new JSONObject(keyValidator);
    }
}

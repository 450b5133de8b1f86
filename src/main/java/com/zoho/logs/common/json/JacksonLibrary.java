package com.zoho.logs.common.json;

import com.zoho.logs.common.json.jacksontype.jsonorg.JSONBaseDeserializer;
import com.zoho.logs.common.json.jacksontype.jsonorg.JsonOrgModule;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.JSONUtil;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.ObjectReader;
import com.zoho.logs.shaded.com.fasterxml.jackson.dataformat.smile.SmileFactory;

import java.io.File;
import java.io.IOException;

/**
 * The project's Jackson set-up: JSON and Smile mappers that know JSONObject and JSONArray
 * (JsonOrgModule).
 */
public class JacksonLibrary {

    public static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JsonOrgModule());

    private static final ObjectMapper SMILE_MAPPER = new ObjectMapper(new SmileFactory()).registerModule(new JsonOrgModule());

    public static final JacksonLibrary INSTANCE = new JacksonLibrary();

    private JacksonLibrary() {
    }

    public byte[] serializeAsByteArray(Object value) throws JsonProcessingException {
        return MAPPER.writeValueAsBytes(value);
    }

    public byte[] serializeAsSmile(Object value) throws JsonProcessingException {
        return SMILE_MAPPER.writeValueAsBytes(value);
    }

    /**
     * Fills target with the JSON object in the file and returns it.
     */
    public JSONObject deserializeAsJSONObject(JSONObject target, File source) throws IOException {
        return readerInto(target, false).readValue(source);
    }

    /**
     * Fills target with the JSON object in source (JSON text or Smile) and returns it.
     */
    public JSONObject deserializeAsJSONObject(JSONObject target, byte[] source) throws IOException {
        return readerInto(target, JSONUtil.isSmileFormat(source)).readValue(source);
    }

    /**
     * A reader whose outermost JSONObject or JSONArray is target itself rather than a new instance
     * (see {@link JSONBaseDeserializer#INSTANCE_ATTRIBUTE}).
     */
    public ObjectReader readerInto(Object target, boolean smile) {
        return (smile ? SMILE_MAPPER : MAPPER).readerFor(target.getClass()).withAttribute(JSONBaseDeserializer.INSTANCE_ATTRIBUTE, target);
    }
}

package com.zoho.logs.common.util;

import com.zoho.logs.common.json.JacksonLibrary;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonParser;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonToken;
import com.zoho.logs.shaded.com.fasterxml.jackson.dataformat.smile.SmileConstants;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class JSONUtil {

    /**
     * @return true for null or an object without keys
     */
    public static boolean isEmpty(JSONObject json) {
        return json == null || json.length() == 0;
    }

    public static boolean isNotEmpty(JSONObject json) {
        return !isEmpty(json);
    }

    /**
     * NaN and the infinities are not JSON numbers; they become 0.
     */
    public static Object sanitize(float value) {
        return Float.isFinite(value) ? value : 0f;
    }

    /**
     * @return true if the data starts with the Smile header ":)\n"
     */
    public static boolean isSmileFormat(byte[] data) {
        return data.length >= 3 && data[0] == SmileConstants.HEADER_BYTE_1 && data[1] == SmileConstants.HEADER_BYTE_2
                && data[2] == SmileConstants.HEADER_BYTE_3;
    }

    public static boolean isJSONObject(String data) {
        return isJSONObject(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return true if the data is one well-formed JSON object (JSON text, not Smile)
     */
    public static boolean isJSONObject(byte[] data) {
        try (JsonParser parser = JacksonLibrary.MAPPER.getFactory().createParser(data)) {
            return parser.nextToken() == JsonToken.START_OBJECT && parser.skipChildren().nextToken() == null;
        } catch (IOException e) {
            return false;
        }
    }
}

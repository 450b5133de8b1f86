/*
 * Checks that JSONObject reads JSON text and Smile bytes into the same content, writes it back in
 * key order through toString, toByteArray and toSmile, applies a key validator on every input path
 * and at nested levels, tracks changes with a modified flag, and returns parsed integers as Long.
 */
package com.zoho.logs.common.jsonorg;

import com.zoho.logs.common.json.JSONKeyValidator;
import com.zoho.logs.common.util.JSONUtil;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.zoho.logs.shaded.com.fasterxml.jackson.dataformat.smile.SmileFactory;
import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class JSONObjectTest {

    // Compact and in the order the serializer keeps; the null field is dropped on reading, the
    // null array element is kept.
    private static final String TEXT = "{\"name\":\"agent\",\"count\":3,\"ratio\":2.5,\"on\":true,"
            + "\"list\":[1,\"two\",null,{\"deep\":[false]}],\"inner\":{\"id\":-7}}";

    private static byte[] smileOf(String json) throws Exception {
        // Encoded by plain Jackson, independently of JSONObject's own writer.
        return new ObjectMapper(new SmileFactory()).writeValueAsBytes(new ObjectMapper().readTree(json));
    }

    @Test
    public void jsonTextAndSmileBytesReadBackEqual() throws Exception {
        byte[] smile = smileOf(TEXT);
        // isSmileFormat must tell these Jackson-made bytes apart from JSON text.
        assertTrue(JSONUtil.isSmileFormat(smile));

        JSONObject fromText = new JSONObject(TEXT.getBytes(StandardCharsets.UTF_8));
        JSONObject fromSmile = new JSONObject(smile);
        // Both inputs give the same output text as TEXT, key order included.
        assertEquals(TEXT, fromText.toString());
        assertEquals(TEXT, fromSmile.toString());
        // A leading null field is dropped on reading, so the output still equals TEXT.
        assertEquals(TEXT, new JSONObject("{\"gone\":null," + TEXT.substring(1)).toString());
        assertEquals(-7L, fromSmile.getJSONObject("inner").getLong("id"));
        assertEquals("two", fromSmile.getJSONArray("list").getString(1));
    }

    @Test
    public void toByteArrayAndToSmileRoundTripNestedValues() {
        // 10_000_000_000 exceeds the int range, so it has to survive as a long through each
        // encoding.
        JSONObject nested = new JSONObject().put("n", 10_000_000_000L).put("f", 1.25)
                .put("arr", new JSONArray().put("x").put(new JSONObject().put("y", true)).put(JSONObject.NULL));
        JSONObject json = new JSONObject().put("top", nested).put("s", "é\"q").put("i", 42);

        // The inner quote is escaped, while é is written as the character itself rather than as an
        // escape sequence.
        String expected = "{\"top\":{\"n\":10000000000,\"f\":1.25,\"arr\":[\"x\",{\"y\":true},null]},\"s\":\"é\\\"q\",\"i\":42}";
        assertEquals(expected, json.toString());
        assertEquals(expected, new JSONObject(json.toByteArray()).toString());
        byte[] smile = json.toSmile();
        // toSmile writes Smile bytes, not JSON text.
        assertTrue(JSONUtil.isSmileFormat(smile));
        JSONObject back = new JSONObject(smile);
        assertEquals(expected, back.toString());
        assertTrue(back.getJSONObject("top").getJSONArray("arr").getJSONObject(1).getBoolean("y"));
    }

    @Test
    public void keysRejectedByTheValidatorSurfaceAsJSONException() throws Exception {
        String nestedBadKey = "{\"good_key\":{\"bad key\":1}}";
        // The bad key sits one level down, so validation has to reach nested objects from text,
        // bytes and Smile alike.
        assertRejected(() -> new JSONObject(nestedBadKey, JSONKeyValidator.INSTANCE));
        assertRejected(() -> new JSONObject(nestedBadKey.getBytes(StandardCharsets.UTF_8), JSONKeyValidator.INSTANCE));
        byte[] smile = smileOf(nestedBadKey);
        assertRejected(() -> new JSONObject(smile, JSONKeyValidator.INSTANCE));
        // put checks the key too, and a dot in it is refused.
        assertRejected(() -> new JSONObject(JSONKeyValidator.INSTANCE).put("a.b", 1));

        JSONObject ok = new JSONObject("{\"good_key\":{\"inner_key\":[{\"x1\":1}]}}", JSONKeyValidator.INSTANCE);
        assertTrue(ok.getKeyValidator() instanceof JSONKeyValidator);
        assertEquals(1, ok.getJSONObject("good_key").getJSONArray("inner_key").getJSONObject(0).getInt("x1"));
        // Without a validator the same key with a space is accepted.
        assertEquals(1, new JSONObject(nestedBadKey).getJSONObject("good_key").getInt("bad key"));
    }

    private static void assertRejected(Runnable action) {
        try {
            action.run();
            fail("key accepted");
        } catch (JSONException expected) {
            // rejected as required
        }
    }

    @Test
    public void modifiedFlagFollowsPutAndRemove() throws Exception {
        // Three construction paths: text, UTF-8 bytes, and Smile with a validator.
        for (JSONObject json : new JSONObject[] {new JSONObject(TEXT), new JSONObject(TEXT.getBytes(StandardCharsets.UTF_8)),
                new JSONObject(smileOf(TEXT), JSONKeyValidator.INSTANCE)}) {
            // A freshly parsed object counts as unmodified.
            assertFalse(json.isModified());
            json.put("count", 4);
            assertTrue(json.isModified());
            json.resetModifiedFlag();
            assertFalse(json.isModified());
            json.remove("name");
            // After a reset, remove sets the flag again just as put does.
            assertTrue(json.isModified());
        }
    }

    @Test
    public void parsedSmallIntegersComeBackAsLong() throws Exception {
        String conf = "{\"datacenter_id\":3,\"brokerList\":[\"h:9092\"]}";
        // The cast throws ClassCastException unless the small number comes back as a Long, from
        // text and from Smile alike.
        assertEquals(Long.valueOf(3), (Long) new JSONObject(conf).remove("datacenter_id"));
        assertEquals(Long.valueOf(3), (Long) new JSONObject(smileOf(conf)).remove("datacenter_id"));
        // JSONArray parses its elements as Long too.
        assertEquals(3L, new JSONArray("[3]").get(0));
    }
}

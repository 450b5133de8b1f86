package com.zoho.logs.common.jsonorg;

/**
 * <p>The <code>JSONString</code> interface allows a <code>toJSONString()</code>
 * method so that a class can change the behavior of
 * <code>JSONObject.toString()</code>, and <code>JSONArray.toString()</code>
 * when the object is placed in a JSONObject or JSONArray.</p>
 */
public interface JSONString {
    /**
     * JSON对象转成String
     * @return The JSONString interface allows a toJSONString() method
     * so that a class can change the behavior of
     * JSONObject.toString(), JSONArray.toString() and JSONWriter.value(Object).
     * The toJSONString method will be used instead of the default behavior
     * of using the Object's toString() method and quoting the result.
     */
    String toJSONString();
}

package com.zoho.logs.common.json.jacksontype.jsonorg;

import com.zoho.logs.shaded.com.fasterxml.jackson.databind.DeserializationContext;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.deser.std.StdDeserializer;

/**
 * JSONBaseDeserializer
 *
 */
public abstract class JSONBaseDeserializer<T> extends StdDeserializer<T> {

    /**
     * Property identifier with which the JSON Class instance that is populated using Jackson has to be registered with a DeserializationContext
     *
     */
    public static final Object INSTANCE_ATTRIBUTE = new Object();

    /**
     * Property identifier with which the Validator for populating a JSON Class instance that is populated using Jackson has to be registered with a DeserializationContext
     *
     */
    public static final Object VALIDATOR_ATTRIBUTE = new Object();

    private static final long serialVersionUID = 1L;

    /**
     * The attribute keys above are plain Object instances, so they match only by identity and
     * cannot collide with any other attribute stored in the same DeserializationContext.
     * Subclasses pass the type they produce.
     */
    protected JSONBaseDeserializer(Class<T> cls) {
        super(cls);
    }

    /**
     * Return a JSONObject or JSONArray instance during the time of deserialization.
     * <p>
     * An instance registered in the DeserializationContext under {@link #INSTANCE_ATTRIBUTE} is used once; otherwise a new
     * instance is created with the Validator registered under {@link #VALIDATOR_ATTRIBUTE}.
     *
     * @param ctxt DeserializationContext that is used during the deserialization process.
     *
     * @return JSON Instance populated by Jackson with default validation support.
     */
    protected abstract T getInstance(DeserializationContext ctxt);
}

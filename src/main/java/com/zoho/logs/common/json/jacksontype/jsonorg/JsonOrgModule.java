/*
 * Jackson module that maps JSONArray and JSONObject to the deserializer singletons in this package
 * and registers the matching serializers. It reports the name JsonOrgModule and the version held
 * by PackageVersion.
 */
package com.zoho.logs.common.json.jacksontype.jsonorg;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.module.SimpleModule;

/**
 * JsonOrgModule for registering serializers and deserializers for {@link JSONObject} and {@link JSONArray} classes.
 */
public class JsonOrgModule extends SimpleModule {
    private static final long serialVersionUID = 1L;

    private static final String NAME = "JsonOrgModule";

    public JsonOrgModule() {
        super(NAME, PackageVersion.VERSION);

        addDeserializer(JSONArray.class, JSONArrayDeserializer.INSTANCE);
        addDeserializer(JSONObject.class, JSONObjectDeserializer.INSTANCE);

        addSerializer(JSONArraySerializer.INSTANCE);
        addSerializer(JSONObjectSerializer.INSTANCE);
    }
}

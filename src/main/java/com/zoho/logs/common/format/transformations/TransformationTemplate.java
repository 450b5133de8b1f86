/*
 * Rewrites an input Message into an output Message using per-field rules: included, excluded and
 * default key sets, plus TransformationFunction lists registered by field name. Configuration is
 * built with chained calls that return this. Include and exclude keys must be set before functions
 * are added, because registration filters against them. A public transform call first copies
 * default fields, then runs one of two passes, then strips default fields that the include/exclude
 * sets reject. One pass is nested-aware and drops rejected fields; the other is flat and keeps
 * them under "_custom_fields".
 */
package com.zoho.logs.common.format.transformations;

import com.zoho.logs.common.format.message.JSONMessage;
import com.zoho.logs.common.format.message.Message;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.shaded.com.google.common.collect.Maps;
import com.zoho.logs.shaded.com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TransformationTemplate {

    private static final Logger LOGGER = Logger.getLogger(TransformationTemplate.class.getName());
    private Set<String> includeKeys;
    private Set<String> excludeKeys;
    private Set<String> defaultFields;
    /**
     * Keyed by field name, which is a dotted path such as "user.id" for nested fields in the
     * nested-aware pass; the linked map makes the post-pass call functions in order of each key's
     * first registration.
     */
    private Map<String, List<TransformationFunction<Object>>> transformationFunctions;

    public TransformationTemplate() {
        this.includeKeys = Sets.newHashSet();
        this.excludeKeys = Sets.newHashSet();
        this.defaultFields = Sets.newHashSet();
        this.transformationFunctions = Maps.newLinkedHashMap();
    }

    public static TransformationTemplate getNewTransformationTemplate() {
        return new TransformationTemplate();
    }

    public TransformationTemplate includeKey(String key) {
        this.includeKeys.add(key);
        return this;
    }

    public TransformationTemplate includeKey(String... keys) {
        Collections.addAll(includeKeys, keys);
        return this;
    }

    public TransformationTemplate addDefaultKey(String... keys) {
        Collections.addAll(defaultFields, keys);
        return this;
    }

    public TransformationTemplate excludeKey(String... keys) {
        Collections.addAll(excludeKeys, keys);
        return this;
    }

    /**
     * Putting the key and the function's default fields into includeKeys first lets the include
     * check in shouldInclude pass; an excluded key still drops the function silently.
     */
    public TransformationTemplate includeFieldAndAddTransformationFunction(TransformationFunction<Object> function, String key) {
        this.includeKey(key);
        this.includeKey(function.getDefaultFields());
        this.addTransformationFunction(function, key);
        return this;
    }

    /**
     * Adding transformation functions sets the configuration for the template. So setting of excluded fields and included fields
     * should be done before this is called.
     *
     * @param function -- A transformation function
     * @param key      -- A field in the original payload.
     * @return TransformationTemplate
     * @see TransformationFunction
     */
    public TransformationTemplate addTransformationFunction(TransformationFunction<Object> function, String key) {
        if (!shouldInclude(function, key)) {
            return this;
        }
        List<TransformationFunction<Object>> list = transformationFunctions.get(key);
        if (list == null) {
            list = new ArrayList<>();
            this.transformationFunctions.put(key, list);
        }
        list.add(function);
        // Declared fields become default fields, so transformDefaultFields copies them first and
        // both main passes skip them.
        this.addDefaultKey(function.getDefaultFields());
        return this;
    }

    /**
     * An empty includeKeys allows every key not excluded. For subtypes accepted by
     * isNewFieldAdditionTransformationFunction, each declared default field must pass the same
     * test: with includeKeys={"msg"}, a function on "msg" declaring "ts" is rejected.
     */
    private boolean shouldInclude(TransformationFunction<Object> function, String key) {
        if (excludeKeys.contains(key) || (includeKeys.size() != 0 && !includeKeys.contains(key))) {
            return false;
        }
        if (isNewFieldAdditionTransformationFunction(function)) {
            for (String defaultField : function.getDefaultFields()) {
                if (excludeKeys.contains(defaultField) || (includeKeys.size() != 0 && !includeKeys.contains(defaultField))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only the function lists go; default fields those functions added stay in defaultFields.
     */
    public TransformationTemplate removeAllTransformationFunction(String key) {
        transformationFunctions.remove(key);
        return this;
    }

    /**
     * Insert all the fields for which you need the values retained as is
     */
    public TransformationTemplate includeKey(Collection<String> keys) {
        return addToKeyList(keys, includeKeys);
    }

    public TransformationTemplate excludeKey(Collection<String> keys) {
        return addToKeyList(keys, excludeKeys);
    }

    public TransformationTemplate addDefaultKeys(Collection<String> keys) {
        return addToKeyList(keys, defaultFields);
    }

    private TransformationTemplate addToKeyList(Collection<String> keys, Set<String> keysList) {
        if (keys == null || keys.size() == 0) {
            return this;
        }
        keysList.addAll(keys);
        return this;
    }

    public TransformationTemplate addTransformationFunction(TransformationFunction<Object> function, String... keys) {
        for (String key : keys) {
            this.addTransformationFunction(function, key);
        }
        return this;
    }

    public TransformationTemplate addTransformationFunction(TransformationFunction<Object> function, List<String> keys) {
        if (keys == null || keys.size() == 0) {
            return this;
        }
        for (String key : keys) {
            this.addTransformationFunction(function, key);
        }
        return this;
    }

    /**
     * The raw value is put first so functions can overwrite it or add keys beside it; lookup uses
     * the qualified name while functions get the leaf key.
     */
    private void addTransformedValueToOutput(Message output, String fqFieldName, String key, Object value) {
        output.put(key, value);
        if (transformationFunctions.containsKey(fqFieldName)) {
            List<TransformationFunction<Object>> list = transformationFunctions.get(fqFieldName);
            for (TransformationFunction<Object> entry : list) {
                entry.transform(output, value, key);
            }
        }
    }

    /**
     * Child names append "." and the child key, so functions for child "id" of "user" are looked
     * up under "user.id".
     */
    private void transformForJSONObject(String fqFieldName, JSONObject jsonValue, Message input, Message output) {
        for (String key : jsonValue.keySet()) {
            transformForNestedField(fqFieldName + "." + key, key, jsonValue.get(key), input, output);
        }
    }

    private void transformForNestedField(String fqFieldName, String key, Object value, Message input, Message output) {
        // A fresh JSONMessage per object makes nested functions write into the child, not the
        // parent.
        if (value instanceof JSONObject) {
            JSONMessage newOutput = new JSONMessage();
            transformForJSONObject(fqFieldName, (JSONObject) value, input, newOutput);
            output.putIfNotNull(key, newOutput.getJSONObject());
        } else if (value instanceof JSONArray) {
            JSONArray arrayValue = (JSONArray) value;
            JSONArray outputArray = new JSONArray();
            // Each object element is rebuilt under the array's own qualified name with no index,
            // so "items.sku" applies to every element; non-object elements are dropped once any
            // object element exists.
            for (Object obj : arrayValue) {
                if (obj instanceof JSONObject) {
                    JSONMessage newOutput = new JSONMessage();
                    transformForJSONObject(fqFieldName, (JSONObject) obj, input, newOutput);
                    outputArray.put(newOutput.getJSONObject());
                }
            }
            // An array with no object elements, such as a list of strings, is handled as one leaf
            // value under the array's name.
            if (outputArray.length() == 0) {
                addTransformedValueToOutput(output, fqFieldName, key, value);
            } else {
                output.put(key, outputArray);
            }
        } else {
            addTransformedValueToOutput(output, fqFieldName, key, value);
        }
    }

    private void transform(Message input, Message output) {
        // A non-empty includeKeys both limits and drives iteration, so other input keys are
        // dropped.
        Set<String> keysToIterate = includeKeys.isEmpty() ? input.keySet() : includeKeys;
        for (String key : keysToIterate) {
            // Default fields were already handled by transformDefaultFields; skipping them keeps
            // their functions from running twice.
            if (excludeKeys.contains(key) || !input.has(key) || defaultFields.contains(key)) {
                continue;
            }

            Object value = input.get(key);
            if (value instanceof JSONObject || value instanceof JSONArray) {
                transformForNestedField(key, key, value, input, output);
            } else {
                addTransformedValueToOutput(output, key, key, value);
            }
        }

        Set<Map.Entry<String, List<TransformationFunction<Object>>>> keyVsTransformationFunctions = transformationFunctions.entrySet();

        // Accepted addition-type functions are called with a null value for each non-excluded,
        // non-default key, even when input lacked the key; when it was present they already ran
        // once through addTransformedValueToOutput.
        for (Map.Entry<String, List<TransformationFunction<Object>>> entry : keyVsTransformationFunctions) {
            String key = entry.getKey();
            if (excludeKeys.contains(key) || defaultFields.contains(key)) {
                continue;
            }
            for (TransformationFunction<Object> tf : entry.getValue()) {
                if (isNewFieldAdditionTransformationFunction(tf)) {
                    tf.transform(output, null, key);
                }
            }
        }
    }

    /**
     * These six subtypes are the ones whose declared fields shouldInclude checks and which get the
     * extra call after each main pass.
     */
    private boolean isNewFieldAdditionTransformationFunction(TransformationFunction<Object> value) {
        return value instanceof TransformationFunction.AdditionTransformationFunction || value instanceof TransformationFunction.ModifyTwoFieldsAndAddTransformation || value instanceof TransformationFunction.ModifyAndAddTransformationFunction || value instanceof TransformationFunction.ModifyThreeFieldsAndAddTransformation || value instanceof TransformationFunction.AddTimeFieldInformation || value instanceof TransformationFunction.ModifyWithMetaAndAddTransformationFunction;
    }

    /**
     * An empty JSONObject is created on first use; if "_custom_fields" already holds something
     * else, the field is only logged at FINE and lost.
     */
    private void putExcluded(Message output, String key, Object value) {

        if (output.get("_custom_fields") == null) {
            output.put("_custom_fields", new JSONObject());
        }

        Object customFields = output.get("_custom_fields");
        if (customFields instanceof JSONObject) {
            ((JSONObject) customFields).put(key, value);
        } else {
            LOGGER.log(Level.FINE, "Custom fields in output message not in JSON. Custom fields {0} : {1}", new Object[]{customFields, customFields.getClass()});
        }
    }

    /*  This transformation will normalize the given data with the provided template. It will apply the configuration from the transformation template on the message.
     */
    public void transform(Message input, Message output, boolean includeExcludedFields) {
        // Defaults go in first because both later passes skip them.
        transformDefaultFields(input, output);
        if (includeExcludedFields) {
            transformAndDontIgnoreOtherFields(input, output);
        } else {
            transform(input, output);
        }
        // With includeKeys={"msg"} and defaultFields={"ts"}, "ts" is copied and transformed, then
        // deleted here; with an empty includeKeys it stays unless excluded.
        for (String defaultField : defaultFields) {
            // Remove defaults that are excluded or not among the included keys.
            if (!excludeKeys.contains(defaultField) && (includeKeys.size() == 0 || includeKeys.contains(defaultField))) {
                continue;
            }
            output.remove(defaultField);
        }
    }

    /**
     * Keys absent from input are skipped, so their functions do not run in this step.
     */
    private void transformDefaultFields(Message input, Message output) {
        for (String key : defaultFields) {
            if (!input.has(key)) {
                continue;
            }
            output.put(key, input.get(key));
            if (transformationFunctions.containsKey(key)) {
                List<TransformationFunction<Object>> list = transformationFunctions.get(key);
                for (TransformationFunction<Object> entry : list) {
                    entry.transform(output, input.get(key), key);
                }
            } else {
                output.put(key, input.get(key));
            }
        }
    }

    /**
     * Values are copied as-is without descending into JSONObject or JSONArray, so functions match
     * top-level keys only.
     */
    private void transformAndDontIgnoreOtherFields(Message input, Message output) {
        for (String key : input.keySet()) {
            // If the keys are not excluded and if user has selected specific fields then they can only be kept.
            if (((!includeKeys.contains(key) && includeKeys.size() != 0) || excludeKeys.contains(key) || defaultFields.contains(key))) {
                if (defaultFields.contains(key)) {
                    continue;
                }
                // Rejected non-default fields are kept under "_custom_fields" instead of being
                // dropped.
                putExcluded(output, key, input.get(key));
                continue;
            }
            output.put(key, input.get(key));

            if (transformationFunctions.containsKey(key)) {
                List<TransformationFunction<Object>> list = transformationFunctions.get(key);
                for (TransformationFunction<Object> entry : list) {
                    entry.transform(output, input.get(key), key);
                }
            }
        }

        Set<Map.Entry<String, List<TransformationFunction<Object>>>> entrySet = transformationFunctions.entrySet();
        // Unlike the other pass, excluded and default keys are not skipped, and each function gets
        // output's current value for its key rather than null.
        for (Map.Entry<String, List<TransformationFunction<Object>>> entry : entrySet) {
            for (TransformationFunction<Object> tf : entry.getValue()) {
                if (isNewFieldAdditionTransformationFunction(tf)) {
                    tf.transform(output, output.get(entry.getKey()), entry.getKey());
                }
            }
        }
    }

    /**
     * Both getters hand out the live sets, so changes by callers alter the template.
     */
    public Set<String> getIncludeKeys() {
        return includeKeys;
    }

    public Set<String> getDefaultKeys() {
        return defaultFields;
    }
}

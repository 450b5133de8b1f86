/*
 * Turns one field of a log map into a CSV cell: a formatter looked up by field name is applied to
 * the raw value first, then the result is made a string, with a null value written as "-".
 */
package com.zoho.logs.logclient.v2.local;

import com.zoho.logs.common.date.DateFormat;
import com.zoho.logs.logclient.v2.json.ZLMap;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class FormatUtil {
    private static final Map<String, Function<Object, Object>> FIELD_NAME_VS_FORMATTING = new HashMap<String, Function<Object, Object>>();

    static {
        // Only the timestamp field has a formatter, so every other field is written with
        // String.valueOf.
        FIELD_NAME_VS_FORMATTING.put("_zl_timestamp", (Function) FormatUtil::formatTimeField);
    }

    static String formatFieldForCSV(final String fieldName, final ZLMap log) {
        final Function<Object, Object> formatFunction = FIELD_NAME_VS_FORMATTING.get(fieldName);
        Object value = log.get(fieldName);
        if (formatFunction != null) {
            value = formatFunction.apply(value);
        }
        // A field absent from the log, or a null timestamp, reaches here as null and becomes "-".
        return getValueAsStringForCSV(value);
    }

    static String formatTimeField(final Object value) {
    	if ( value != null )
    	{
    		// The cast unboxes through Long, so the stored timestamp must be a boxed Long; an
    		// Integer or String value throws ClassCastException.
    		return DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS.format((long) value);    		
    	}
        return null;
    }

    private static String getValueAsStringForCSV(final Object val) {
        final String valAsStr = val == null ? "-" : String.valueOf(val);
        return valAsStr;
    }
}

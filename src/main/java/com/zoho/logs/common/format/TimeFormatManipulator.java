package com.zoho.logs.common.format;

import com.zoho.logs.common.date.DateFormat;
import com.zoho.logs.common.util.LogTypes;

/**
 * Turns time fields into the text CSV files show. The record time (_zl_timestamp, epoch
 * milliseconds) becomes "dd-MM-yyyy HH:mm:ss:SSS" in the system zone, as in the agent's local CSV
 * files. Other fields, and a time that is not a number, are left as they are.
 */
public class TimeFormatManipulator {

	public Object manipulate(String fieldName, Object value) {
		if (LogTypes.SF_TIMESTAMP.equals(fieldName) && value instanceof Number) {
			return DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS.format(((Number) value).longValue());
		}
		return value;
	}
}

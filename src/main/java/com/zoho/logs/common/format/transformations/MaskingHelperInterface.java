/*
 * Contract for masking a JSONObject log record according to an OrgServiceLogType. Because mask
 * returns nothing, any change must be made on the object passed in.
 */
package com.zoho.logs.common.format.transformations;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.manager.kafka.OrgServiceLogType;

public interface MaskingHelperInterface {
	public void mask(OrgServiceLogType ostype, JSONObject jsonObject);
}

/*
 * Cache key for the metrics counters: org ID, service, log type, a numeric type and an hour-start
 * timestamp. equal and hash both cover all five fields, and toString renders them as the JSON
 * object that the metrics report parses.
 */
package com.zoho.logs.manager.metrics;

import com.zoho.logs.common.util.HashUtil;
import com.zoho.logs.common.wrapper.KeyBase;

public class MMMetricsNameWrapper extends KeyBase {
	private String orgId;
	private String service;
	private String logtype;
	private int type;
	private long timeInHourMillis;

	public MMMetricsNameWrapper(String orgId, String service, String logtype, int type, long timeInHourMillis) {
		this.orgId = orgId;
		this.service = service;
		this.logtype = logtype;
		this.timeInHourMillis = timeInHourMillis;
		this.type = type;
	}

	@Override
	public boolean equal(Object obj) {
		if (obj instanceof MMMetricsNameWrapper) {
			MMMetricsNameWrapper o = (MMMetricsNameWrapper) obj;
			// orgId, service and logtype are dereferenced on this instance, so they must be
			// non-null for a comparison.
			return orgId.equals(o.getOrgId()) && service.equals(o.getService())
					&& logtype.equals(o.getLogtype()) && type == o.getType()
					&& timeInHourMillis == o.getTimeInHourMillis();
		}
		return false;
	}

	@Override
	public String toString() {
		// orgId goes in unescaped, while service and logtype pass through escapeJson; a null
		// service or logtype prints as null inside the quotes.
		return "{\"orgId\":\"" + this.orgId + "\", \"service\":\"" + escapeJson(this.service) + "\", \"logtype\":\"" + escapeJson(this.logtype)
				+ "\", \"timeInHourMillis\":" + this.timeInHourMillis + ", \"type\":" + this.type + "}";
	}

	private static String escapeJson(String s) {
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again: a"b becomes a\"b, whereas the reverse order would give a\\"b.
		return s == null ? null : s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	@Override
	public int hash() {
		return HashUtil.hash(orgId, service, logtype, type, timeInHourMillis);
	}

	public long getTimeInHourMillis() {
		return timeInHourMillis;
	}

	public String getService() {
		return service;
	}

	public String getLogtype() {
		return logtype;
	}

	public String getOrgId() {
		return orgId;
	}

	public int getType() {
		return type;
	}

}

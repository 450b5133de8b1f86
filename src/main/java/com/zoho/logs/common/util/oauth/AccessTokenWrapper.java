/*
 * Pairs an access token with its absolute expiry time in milliseconds, so callers can ask how much
 * lifetime is left.
 */
package com.zoho.logs.common.util.oauth;

import com.zoho.logs.common.date.DateUtil;

public class AccessTokenWrapper {
	private final String accessToken;
	private final long expireTimeStamp;
	
	public AccessTokenWrapper(String accessToken, long expireTimeStamp) {
		this.accessToken = accessToken;
		this.expireTimeStamp = expireTimeStamp;
	}

	public String getAccessToken() {
		return accessToken;
	}
	
	/**
	 * Returns the time left until expireTimeStamp. OAuth2CacheUtil treats zero or less as expired.
	 */
	public long getExpireInMs() {
		return DateUtil.getTimeDiffForFutureDateTime(expireTimeStamp);
	}
}

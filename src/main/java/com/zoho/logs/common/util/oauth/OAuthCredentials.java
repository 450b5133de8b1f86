/*
 * Holds the five values a token request needs and serves as the key OAuth2CacheUtil uses to look
 * up cached tokens.
 */
package com.zoho.logs.common.util.oauth;

import com.zoho.logs.common.util.HashUtil;
import com.zoho.logs.common.wrapper.KeyBase;
import com.zoho.logs.shaded.org.apache.http.client.protocol.HttpClientContext;

public class OAuthCredentials extends KeyBase {
	private final String clientId;
	private final String clientSecret;
	private final String refreshToken;
	private final String iamDomain;
	private final HttpClientContext proxyContext;
	
	public OAuthCredentials(String clientId, String clientSecret, String refreshToken, String iamDomain,
			HttpClientContext proxyContext) {
		this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.refreshToken = refreshToken;
        this.iamDomain = iamDomain;
        this.proxyContext = proxyContext;
	}
	
	public String getClientId() {
		return clientId;
	}
	
	public String getClientSecret() {
		return clientSecret;
	}
	
	public String getRefreshToken() {
		return refreshToken;
	}
	
	public String getIAMDomain() {
		return iamDomain;
	}
		
	public HttpClientContext getProxyContext() {
		return proxyContext;
	}
	
	/**
	 * Hash and equality cover only client id, secret and refresh token. iamDomain and proxyContext
	 * are carried along but ignored, so keys that differ only in those two count as the same.
	 */
	@Override
	public int hash() {
		return HashUtil.hash(clientId, clientSecret, refreshToken);
	}

	@Override
	public boolean equal(Object obj) {
		if (obj instanceof OAuthCredentials) {
			OAuthCredentials o = (OAuthCredentials) obj;
			return (this.clientId.equals(o.getClientId()) && this.clientSecret.equals(o.getClientSecret()) && this.refreshToken.equals(o.getRefreshToken()));
		}
		return false;
	}

}

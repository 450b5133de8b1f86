/*
 * Gets OAuth access tokens by exchanging a refresh token at the IAM token endpoint, and caches
 * them per credential set. getAccessTokenObj reads a LoadingCache keyed by OAuthCredentials. On a
 * miss, the cache loader calls getAccessToken0, which posts the request, parses the JSON reply and
 * builds an AccessTokenWrapper with an absolute expiry. A cached token whose remaining time has
 * run out is invalidated and loaded again. generateNewAccessToken goes straight to getAccessToken0
 * and neither reads nor fills the cache. getAccessToken0 rethrows any Exception as a LogException.
 */
package com.zoho.logs.common.util.oauth;

import com.zoho.logs.common.cache.CacheManager;
import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.LogException.LogErrorCodes;
import com.zoho.logs.common.jsonorg.JSONException;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.JSONUtil;
import com.zoho.logs.common.util.SecurityRegexUtil;
import com.zoho.logs.common.util.http.ConnectionUtil;
import com.zoho.logs.shaded.com.google.common.cache.CacheLoader;
import com.zoho.logs.shaded.com.google.common.cache.LoadingCache;
import com.zoho.logs.shaded.org.apache.http.HttpResponse;
import com.zoho.logs.shaded.org.apache.http.client.fluent.Request;
import com.zoho.logs.shaded.org.apache.http.client.methods.HttpPost;
import com.zoho.logs.shaded.org.apache.http.client.protocol.HttpClientContext;
import com.zoho.logs.shaded.org.apache.http.client.utils.URIBuilder;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import static com.zoho.logs.common.util.http.ConnectionUtil.getResponseAsString;
import static com.zoho.logs.common.util.http.ConnectionUtil.isSuccess;

public class OAuth2CacheUtil {
	private static final Logger LOGGER = Logger.getLogger(OAuth2CacheUtil.class.getName());
			
	private static final long CACHE_MAX_SIZE = 100;
	private static final int CACHE_CONCURRENCY_LEVEL = 1;
	/**
	 * These bounds go to CacheManager.createBlockingCache: at most 100 credential sets,
	 * concurrency level 1, and an expiry of 2 in TimeUnit.HOURS.
	 */
	private static final int CACHE_EXPIRE_TIME = 2;
	
	/**
	 * Form field names and the token endpoint path. REFRESH_TOKEN is also sent as the grant_type
	 * value.
	 */
	private static final String CLIENT_ID = "client_id";
	private static final String CLIENT_SECRET = "client_secret";
	private static final String REFRESH_TOKEN = "refresh_token";
	private static final String ACCESS_TOKEN_URI = "/oauth/v2/token";
	private static final String GRANT_TYPE = "grant_type";
	private static final String ACCESS_TOKEN = "access_token";
	private static final String EXPIRES_IN = "expires_in";
	private static final String EXPIRES_IN_SEC = "expires_in_sec";	
	
	/**
	 * Keys are matched through OAuthCredentials.hash and equal, which use only client id, secret
	 * and refresh token. Requests that differ only in IAM domain or proxy context therefore share
	 * one entry, which keeps the token from whichever of them loaded it.
	 */
	private static final LoadingCache<OAuthCredentials, AccessTokenWrapper> OAUTH_CREDENTIALS_VS_ACCESS_TOKEN = 
			CacheManager.createBlockingCache(CacheManager.formName(OAuth2CacheUtil.class, "oAuthClientSecretAndRefreshToken"), CACHE_MAX_SIZE, CACHE_CONCURRENCY_LEVEL, CACHE_EXPIRE_TIME, TimeUnit.HOURS, new OAuthCredentialsToAccessTokenLoader());
	
	/**
	 * Runs on a cache miss. It makes the token request with the domain and proxy context carried
	 * in the key.
	 */
	private static class OAuthCredentialsToAccessTokenLoader extends CacheLoader<OAuthCredentials, AccessTokenWrapper> {

		@Override
		public AccessTokenWrapper load(OAuthCredentials oAuthCredentials) throws Exception {
			return getAccessToken0(oAuthCredentials.getClientId(), oAuthCredentials.getClientSecret(), oAuthCredentials.getRefreshToken(), oAuthCredentials.getIAMDomain(), oAuthCredentials.getProxyContext());
		}
	}

	/**
	 * Passes a null proxy context, so the request takes the fluent Request.Post path.
	 */
	public static AccessTokenWrapper getAccessTokenObj(String clientID, String clientSecret, String refreshToken, String iamDomain) throws Exception {
		return getAccessTokenObj(clientID, clientSecret, refreshToken, iamDomain, null);
	}
	
	/**
	 * Checks iamDomain against the pattern named by regexName before any cache lookup or network
	 * call.
	 */
	public static AccessTokenWrapper validateIAMDomainAndGetAccessTokenObj(String clientID, String clientSecret, String refreshToken, String iamDomain, HttpClientContext proxyContext, String regexName) throws Exception {
		SecurityRegexUtil.validateRegex(regexName, iamDomain);		
		return getAccessTokenObj(clientID, clientSecret, refreshToken, iamDomain, proxyContext);
	}
	
	public static AccessTokenWrapper getAccessTokenObj(String clientID, String clientSecret, String refreshToken, String iamDomain, HttpClientContext proxyContext) throws Exception {
		OAuthCredentials oAuthCredentials = new OAuthCredentials(clientID, clientSecret, refreshToken, iamDomain, proxyContext);
		AccessTokenWrapper accessTokenObj = OAUTH_CREDENTIALS_VS_ACCESS_TOKEN.get(oAuthCredentials);
		// The cache's fixed expiry does not follow each token's own lifetime, so an entry can
		// outlive its token. Zero or negative remaining time forces a reload.
		if (accessTokenObj.getExpireInMs() > 0) {
			return accessTokenObj;
		} else {
			// Invalidating first makes the next get call the loader instead of returning the same
			// stale entry.
			OAUTH_CREDENTIALS_VS_ACCESS_TOKEN.invalidate(oAuthCredentials);
			LOGGER.log(Level.FINE, "Removed the expired access token");
			accessTokenObj = OAUTH_CREDENTIALS_VS_ACCESS_TOKEN.get(oAuthCredentials);
			return accessTokenObj;
		}			
	}
	
	/**
	 * Always sends a request, and the new token is not stored. A later getAccessTokenObj can still
	 * return the older cached token.
	 */
	public static AccessTokenWrapper generateNewAccessToken(String clientID, String clientSecret, String refreshToken, String iamDomain, HttpClientContext proxyContext) throws Exception {
		return getAccessToken0(clientID, clientSecret, refreshToken, iamDomain, proxyContext);
	}
	
	@SuppressWarnings("deprecation")
	private static AccessTokenWrapper getAccessToken0(String clientID, String clientSecret, String refreshToken, String iamDomain, HttpClientContext proxyContext) throws Exception {
		try {
			// setPath puts the token path on the given domain, and the credentials go in as query
			// parameters. grant_type is sent with the value refresh_token.
			URIBuilder builder = new URIBuilder(iamDomain).setPath(ACCESS_TOKEN_URI);
			builder.addParameter(CLIENT_ID, clientID);
			builder.addParameter(CLIENT_SECRET, clientSecret);
			builder.addParameter(REFRESH_TOKEN, refreshToken);
			builder.addParameter(GRANT_TYPE, REFRESH_TOKEN);
			HttpResponse returnResponse = null;
			// With a proxy context, the request is an HttpPost run in that context. Otherwise the
			// fluent Request.Post is used.
			if (proxyContext != null) {
				HttpPost request = new HttpPost(builder.toString());
				returnResponse = ConnectionUtil.execute(request, proxyContext);
			} else {
				Request post = Request.Post(builder.toString());
				returnResponse = ConnectionUtil.execute(post);
			}
			// A non-success status is thrown as LogException with code ERROR, with the response
			// body in the message.
			if (!isSuccess(returnResponse)) {
				String exceptionMessage = "Access token generation failure due to Error thrown from IAM. The received error message from IAM is : " + getResponseAsString(returnResponse) + ". Please try after some time.";
				LOGGER.log(Level.SEVERE, exceptionMessage);
		        throw new LogException(LogErrorCodes.ERROR, exceptionMessage);
			}
			JSONObject jsonResponse = null;
			try {
				jsonResponse = new JSONObject(getResponseAsString(returnResponse));
				String accessToken = jsonResponse.getString(ACCESS_TOKEN);
				// expires_in_sec is used when it is non-zero; otherwise expires_in is read.
				Long expireInSec = jsonResponse.optLong(EXPIRES_IN_SEC);
				expireInSec = (expireInSec == null || expireInSec == 0) ? jsonResponse.getLong(EXPIRES_IN) : expireInSec;
				// Stores an absolute expiry 500 ms short of the real one. For example, expires_in
				// 3600 at time T gives T + 3,600,000 - 500 = T + 3,599,500 ms.
				return new AccessTokenWrapper(accessToken, (expireInSec * 1000) - 500L + DateUtil.getCurrentTimeMillis());
			} catch (JSONException e) {
				LOGGER.log(Level.SEVERE, "JSONException while getting Access Token. Response received from IAM is {0}", jsonResponse);
	        	if (JSONUtil.isNotEmpty(jsonResponse) && jsonResponse.has("error")) {
	        		String errorResponse = jsonResponse.get("error").toString();
	        		if (errorResponse.equals("invalid_code")) {
	        			throw new LogException(LogErrorCodes.OAUTH_ACCESS_DENIED, "Access denied for getting access token due to Invalid refresh token");	
	        		} else if (errorResponse.equals("invalid_client")) {
		        		throw new LogException(LogErrorCodes.OAUTH_ACCESS_DENIED, "Access denied for getting access token due to Invalid client Id");
		        	} else if (errorResponse.equals("invalid_client_secret")) {
		        		throw new LogException(LogErrorCodes.OAUTH_ACCESS_DENIED, "Access denied for getting access token due to Invalid client secret");
		        	} else {
		        		throw new LogException(LogErrorCodes.OAUTH_ACCESS_DENIED, "Access denied for getting access token. Response received from IAM is : " + jsonResponse.getString("error"));
	        		}
	        	}
	        	throw e;
			} finally {
				if (JSONUtil.isEmpty(jsonResponse)) {
	        		throw new LogException(LogErrorCodes.OAUTH_ACCESS_DENIED, "Access denied for getting access token. Response received from IAM is : " + getResponseAsString(returnResponse));
	        	}
			}
		} catch (Exception e) {
			Exception exceptionToThrow = e;
			if (!(e instanceof LogException)) {
				LOGGER.log(Level.SEVERE, "Exception while generating access token", e);
				exceptionToThrow = new LogException(LogErrorCodes.ERROR, "Exception while generating access token from IAM ", e);
			}
			throw exceptionToThrow;
		}
	}		
}

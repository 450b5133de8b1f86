/*
 * A deprecated route to an OAuth access token from a refresh token, with no cache: every call
 * sends a new request. It returns the token and its lifetime as a Tuple instead of an
 * AccessTokenWrapper. getAccessToken0 builds the token URL with getDomainSpecificBuilderInstance,
 * posts it with or without a proxy context, and passes the parsed reply to getAccessTokenTuple.
 * When parsing fails, handleOAuthError turns the reply into an exception. The builder, tuple and
 * error helpers are public and hold no state.
 */
package com.zoho.logs.common.util.oauth;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.LogException.LogErrorCodes;
import com.zoho.logs.common.jsonorg.JSONException;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.JSONUtil;
import com.zoho.logs.common.util.SecurityRegexUtil;
import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.common.util.http.ConnectionUtil;
import com.zoho.logs.shaded.org.apache.http.HttpResponse;
import com.zoho.logs.shaded.org.apache.http.client.fluent.Request;
import com.zoho.logs.shaded.org.apache.http.client.methods.HttpPost;
import com.zoho.logs.shaded.org.apache.http.client.protocol.HttpClientContext;
import com.zoho.logs.shaded.org.apache.http.client.utils.URIBuilder;

import java.util.logging.Level;
import java.util.logging.Logger;

import static com.zoho.logs.common.util.http.ConnectionUtil.getResponseAsString;
import static com.zoho.logs.common.util.http.ConnectionUtil.isSuccess;

@Deprecated
public class OAuth2Util {
	private static final Logger LOGGER = Logger.getLogger(OAuth2Util.class.getName());

	/**
	 * Field names of the token request and reply. REFRESH_TOKEN is also the grant_type value.
	 */
	public static final String CLIENT_ID = "client_id";
	public static final String CLIENT_SECRET = "client_secret";
	public static final String REFRESH_TOKEN = "refresh_token";
	public static final String ACCESS_TOKEN_URI = "/oauth/v2/token";
	public static final String GRANT_TYPE = "grant_type";
	public static final String ACCESS_TOKEN = "access_token";
	public static final String EXPIRES_IN = "expires_in";
	private static final String EXPIRES_IN_SEC = "expires_in_sec";	
	
	/**
	 * Validates domain against the pattern named by regexName before any request is made.
	 */
	public static Tuple<String, Long> validateIAMDomainAndGetAccessToken(String clientID, String clientSecret,
			String refreshToken, String domain, HttpClientContext proxyContext, String regexName) throws Exception {
		SecurityRegexUtil.validateRegex(regexName, domain);
		return getAccessToken(clientID, clientSecret, refreshToken, domain, proxyContext);
	}
	
	/**
	 * Passes no proxy context, so the fluent Request.Post path is taken.
	 */
	public static Tuple<String, Long> getAccessToken(String clientID, String clientSecret, String refreshToken, String domain) throws Exception {
		return getAccessToken(clientID, clientSecret, refreshToken, domain, null);
	}
	
	public static Tuple<String, Long> getAccessToken(String clientID, String clientSecret, String refreshToken, String domain, HttpClientContext proxyContext) throws Exception {
		return getAccessToken0(clientID, clientSecret, refreshToken, domain, proxyContext);
	}
		
	@SuppressWarnings("deprecation")
	private static Tuple<String, Long> getAccessToken0(String clientID, String clientSecret, String refreshToken, String domain,
			HttpClientContext proxyContext) throws Exception {
		try {
			URIBuilder builder = getDomainSpecificBuilderInstance(clientID, clientSecret, refreshToken, domain);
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
			// Any non-success status becomes a LogException with code ERROR carrying the response
			// body.
			if (!isSuccess(returnResponse)) {
				String exceptionMessage = "Access token generation failure due to Error thrown from IAM. The received error message from IAM is : " + getResponseAsString(returnResponse) + ". Please try after some time.";
				LOGGER.log(Level.SEVERE, exceptionMessage);
		        throw new LogException(LogErrorCodes.ERROR, exceptionMessage);
			}
			JSONObject jsonResponse = null;
			try {
				jsonResponse = new JSONObject(getResponseAsString(returnResponse));
				return getAccessTokenTuple(jsonResponse);
			} catch (JSONException e) {
				handleOAuthError(jsonResponse);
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

	/**
	 * Returns the lifetime as a relative duration in milliseconds, with no margin: expires_in 3600
	 * gives 3,600,000. expires_in_sec is used when non-zero, else expires_in.
	 */
	public static Tuple<String, Long> getAccessTokenTuple(JSONObject jsonResponse) {
		String accessToken = jsonResponse.getString(ACCESS_TOKEN);
		Long expiresInSec = jsonResponse.optLong(EXPIRES_IN_SEC);
		expiresInSec = (expiresInSec == null || expiresInSec == 0) ? jsonResponse.getLong(EXPIRES_IN) : expiresInSec;
		return new Tuple<>(accessToken, 1000 * expiresInSec);
	}

	/**
	 * Replaces any path in domain with the token path. It adds client id, secret and refresh token
	 * as query parameters, plus grant_type set to refresh_token.
	 */
	@SuppressWarnings("deprecation")
	public static URIBuilder getDomainSpecificBuilderInstance(String clientID, String clientSecret, String refreshToken, String domain)
			throws Exception {
		URIBuilder builder = new URIBuilder(domain).setPath(ACCESS_TOKEN_URI);
		builder.addParameter(CLIENT_ID, clientID);
		builder.addParameter(CLIENT_SECRET, clientSecret);
		builder.addParameter(REFRESH_TOKEN, refreshToken);
		builder.addParameter(GRANT_TYPE, REFRESH_TOKEN);
		return builder;
	}

	/**
	 * Never returns normally. A reply with an error field maps invalid_code, invalid_client and
	 * invalid_client_secret to their own OAUTH_ACCESS_DENIED messages, and any other value to a
	 * generic one. An empty reply, or one without an error field, gets a plain Exception.
	 */
	public static void handleOAuthError(JSONObject jsonResponse) throws Exception {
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
		throw new Exception("JSONException while getting Access Token. Response received from IAM is null or empty.");
	}
	
}

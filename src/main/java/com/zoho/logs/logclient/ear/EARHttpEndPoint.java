/*
 * Fetches an AES key and IV over HTTP from an EAR server. init first reads a client ID and secret
 * from the server's client-details path. It then trades those, together with the refresh token,
 * for an access token at an IAM domain derived from the EAR domain. Each key request renews the
 * token if it has expired, hashes the key token, and sends it with the token as an Authorization
 * header. The access token and its expiry are volatile fields shared across threads, and renewal
 * runs under the instance lock.
 */
package com.zoho.logs.logclient.ear;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.SecureUtils;
import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.common.util.http.ConnectionUtil;
import com.zoho.logs.common.util.oauth.OAuth2Util;
import com.zoho.logs.shaded.org.apache.http.HttpResponse;
import com.zoho.logs.shaded.org.apache.http.client.fluent.Request;
import com.zoho.logs.shaded.org.apache.http.client.utils.URIBuilder;
import com.zoho.logs.shaded.org.apache.http.util.EntityUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EARHttpEndPoint extends EAREndPoint {

    private static final Logger LOGGER = Logger.getLogger(EARHttpEndPoint.class.getName());

    public final static String KMS_CLIENT_DETAILS_URL = "/kms/getClientId";
    public final static String KMS_GET_KEY_URL = "/getKeyIv";
    public static final String STATUS = "status";
    public static final String SUCCESS = "success";
    public static final String CLIENTID = "clientid";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String KEY = "key";
    public static final String IV = "iv";
    public static final String KEY_TOKEN = "keytoken";
    public static final String OPERATION = "operation";

    private final String iamDomain;
    private final String earDomain;

    private String clientID;
    private String clientSecret;
    private volatile String accessToken;
    private volatile long accessTokenExpireTime;

    EARHttpEndPoint(String earOAuthRefreshToken, String earDomain) {
        super(earOAuthRefreshToken);
        this.earDomain = earDomain;
        // The IAM host comes from the EAR host by swapping "encryption." for "accounts.", keeping
        // the rest of the host. A domain without that substring is used unchanged.
        this.iamDomain = earDomain.replace("encryption.", "accounts.");
    }

    @Override
    void init() throws Exception {
        // Client details must come first, because the access-token request uses clientID and
        // clientSecret.
        initClientDetails();
        initAccessToken();
    }

    private void initAccessToken() throws Exception {
        LOGGER.log(Level.INFO, "Getting access token from IAM server.");
        Tuple<String, Long> response = OAuth2Util.getAccessToken(clientID, clientSecret, earOAuthRefreshToken, iamDomain);
        // t2 is added to the current milliseconds, so it is taken as a lifetime in milliseconds.
        // For example, 3600000 sets the expiry one hour minus 500 ms from now.
        this.accessToken = response.t1();
        // Treat the token as expired slightly before its actual expiry
        this.accessTokenExpireTime = DateUtil.getCurrentTimeMillis() + response.t2() - 500;
    }

    private void initClientDetails() throws Exception {
        String clientIDUrl = earDomain + KMS_CLIENT_DETAILS_URL;
        HttpResponse response = ConnectionUtil.execute(Request.Get(clientIDUrl));
        JSONObject jsonResponse = ConnectionUtil.getResponseAs(response, JSONObject.class);
        // Success needs both an HTTP success status and a "status" field equal to "success".
        // Otherwise the body is drained and a LogManagerException is thrown.
        if (ConnectionUtil.isSuccess(response) && jsonResponse.get(STATUS).equals(SUCCESS)) {
            this.clientID = jsonResponse.getString(CLIENTID);
            this.clientSecret = jsonResponse.getString(CLIENT_SECRET);
            LOGGER.log(Level.INFO, "Got client details from EAR server.");
        } else {
            EntityUtils.consumeQuietly(response.getEntity());
            throw new LogManagerException(LogManagerException.LogManagerErrorCodes.ERROR, "Error in getting client details!");
        }
    }

    @Override
    Tuple<byte[], byte[]> getKeyAndIV(String service, int version) throws Exception {
        // The unlocked check keeps the common path lock-free. The second check inside the lock
        // means that when several threads see expiry at once, only the first one refreshes the
        // token.
        if (DateUtil.getCurrentTimeMillis() > this.accessTokenExpireTime) {
            synchronized (this) {
                if (DateUtil.getCurrentTimeMillis() > this.accessTokenExpireTime) {
                    initAccessToken();
                }
            }
        }
        String keyToken = getKeyToken(service, version);
        // Only the hex-encoded SHA-256 of the "service-version" token is sent to the server.
        String hashedKeyToken = getHash(keyToken);
        return getKeyAndIVFromEAR(hashedKeyToken, 1);
    }

    private  Tuple<byte[], byte[]> getKeyAndIVFromEAR(String hashedKeyToken, int operation) throws Exception {
        // setPath replaces any path given in earDomain. The query then carries keytoken and
        // operation parameters.
        URIBuilder builder = new URIBuilder(this.earDomain).setPath(KMS_GET_KEY_URL);
        builder.addParameter(KEY_TOKEN, hashedKeyToken)
                .addParameter(OPERATION, String.valueOf(operation));
        Request request = Request.Get(builder.toString()).setHeader("Authorization", "Zoho-oauthtoken " + this.accessToken);
        HttpResponse response = ConnectionUtil.execute(request);

        JSONObject jsonResponse = ConnectionUtil.getResponseAs(response, JSONObject.class);
        if (ConnectionUtil.isSuccess(response) && jsonResponse.get(STATUS).equals(SUCCESS)) {
            // The server returns key and IV as hex strings, which are decoded to raw bytes.
            byte[] key = SecureUtils.base16Decode(jsonResponse.getString(KEY));
            byte[] iv = SecureUtils.base16Decode(jsonResponse.getString(IV));
            return new Tuple<>(key, iv);
        }

        // Consuming the entity releases the connection before the exception is thrown.
        EntityUtils.consumeQuietly(response.getEntity());
        throw new LogManagerException(LogManagerException.LogManagerErrorCodes.ERROR, "Unexpected error while getting key and IV from EAR!");
    }

    private String getHash(String plainText) {
        byte[] sha256 = SecureUtils.sha256(plainText);
        return SecureUtils.base16Encode(sha256);
    }
}

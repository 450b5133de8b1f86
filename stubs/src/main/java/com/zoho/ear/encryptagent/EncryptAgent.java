// Stand-in for the EAR key agent (not on any registry): instead of fetching keys from a key service
// it derives an AES-256 key and a 16-byte IV from the key token and version.
package com.zoho.ear.encryptagent;

import com.zoho.ear.common.util.EARException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

public class EncryptAgent {

    private static final EncryptAgent INSTANCE = new EncryptAgent();

    private static volatile String authToken;

    private EncryptAgent() {
    }

    public static void setAuthToken(String oauthRefreshToken) throws EARException {
        authToken = oauthRefreshToken;
    }

    public static EncryptAgent getInstance() throws EARException {
        if (authToken == null) {
            throw new EARException("Auth token not set");
        }
        return INSTANCE;
    }

    /**
     * {"key": SHA-256 of "keyToken:keyVersion", "iv": MD5 of the same}, both byte[].
     */
    public JSONObject getAESKey(String keyToken, int keyVersion, String oauthRefreshToken) throws Exception {
        byte[] seed = (keyToken + ":" + keyVersion).getBytes(StandardCharsets.UTF_8);
        JSONObject keyIV = new JSONObject();
        keyIV.put("key", MessageDigest.getInstance("SHA-256").digest(seed));
        keyIV.put("iv", MessageDigest.getInstance("MD5").digest(seed));
        return keyIV;
    }
}

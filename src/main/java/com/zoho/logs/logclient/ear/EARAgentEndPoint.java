/*
 * Key source backed by the EncryptAgent library. init registers the refresh token with the agent
 * and keeps its singleton instance. getKeyAndIV asks that instance for an AES key for the
 * "service-version" token and unpacks the key and IV bytes from the returned JSON.
 */
package com.zoho.logs.logclient.ear;

import com.zoho.ear.common.util.EARException;
import com.zoho.ear.encryptagent.EncryptAgent;
import com.zoho.logs.common.util.containers.Tuple;

import org.json.JSONObject;

public class EARAgentEndPoint extends EAREndPoint {

    private EncryptAgent instance = null;

    EARAgentEndPoint(String earOAuthRefreshToken) {
        super(earOAuthRefreshToken);
    }

    @Override
    public void init() throws EARException {
        EncryptAgent.setAuthToken(this.earOAuthRefreshToken);
        this.instance = EncryptAgent.getInstance();
    }

    @Override
    public Tuple<byte[], byte[]> getKeyAndIV(String service, int version) throws Exception {
        // instance is set only by init, so this call needs init to have run first.
        JSONObject keyIV = instance.getAESKey(getKeyToken(service, version), 1, earOAuthRefreshToken);
        return new Tuple<>((byte[]) keyIV.get("key"), (byte[]) keyIV.get("iv"));
    }
}

/*
 * Base for the key sources: it holds the OAuth refresh token and declares the init and key-fetch
 * contract that subclasses must implement.
 */
package com.zoho.logs.logclient.ear;

import com.zoho.logs.common.util.containers.Tuple;

public abstract class EAREndPoint {

    protected final String earOAuthRefreshToken;

    protected EAREndPoint(String earOAuthRefreshToken) {
        this.earOAuthRefreshToken = earOAuthRefreshToken;
    }

    abstract void init() throws Exception;
    abstract Tuple<byte[], byte[]> getKeyAndIV(String service, int version) throws Exception;

    /**
     * Builds the token from the service and version, so service "logs" with version 0 gives
     * "logs-0".
     */
    static String getKeyToken(String service, int version) {
        return service + "-" + version;
    }
}

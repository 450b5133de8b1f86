/*
 * Sends a request on ConnectionUtil's shared client with a fresh HttpClientContext whose
 * NEED_ISC_SIGNATURE attribute is taken from AgentConf.isISCSignatureneeded(), so the signature
 * interceptor signs every such request whenever that setting is true.
 */
package com.zoho.logs.common.util.http;

import com.zoho.logs.manager.agent.AgentConf;
import com.zoho.logs.shaded.org.apache.http.HttpResponse;
import com.zoho.logs.shaded.org.apache.http.client.methods.HttpRequestBase;
import com.zoho.logs.shaded.org.apache.http.client.protocol.HttpClientContext;

import java.io.IOException;
import java.util.logging.Logger;

public class AgentConnectionUtil {

    private static final Logger LOGGER = Logger.getLogger(AgentConnectionUtil.class.getName());
    
    public static HttpResponse execute(HttpRequestBase request) throws IOException {
    	// A new context per call keeps the flag scoped to this request.
    	HttpClientContext httpClientContext = HttpClientContext.create();
    	httpClientContext.setAttribute(ConnectionUtil.Constants.NEED_ISC_SIGNATURE, AgentConf.isISCSignatureneeded());
        return ConnectionUtil.execute(request, httpClientContext);
    }

}

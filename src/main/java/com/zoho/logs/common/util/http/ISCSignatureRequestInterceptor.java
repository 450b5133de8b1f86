/*
 * Adds an Authorization header of "SystemAuth " plus the value from
 * SecurityFrameworkFactory.sign() to outgoing requests on the HttpClient 4 API. A request is
 * signed when its context attribute NEED_ISC_SIGNATURE is Boolean true, or else when
 * SecurityFrameworkFactory.needISCSignature accepts its URI and method. ConnectionUtil loads this
 * class by name through its public no-argument constructor.
 */
package com.zoho.logs.common.util.http;

import com.zoho.logs.common.util.sf.SecurityFrameworkFactory;
import com.zoho.logs.shaded.org.apache.http.HttpRequest;
import com.zoho.logs.shaded.org.apache.http.HttpRequestInterceptor;
import com.zoho.logs.shaded.org.apache.http.RequestLine;
import com.zoho.logs.shaded.org.apache.http.client.methods.HttpUriRequest;
import com.zoho.logs.shaded.org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Intercepter which would be used to sign all the {@link HttpRequest}
 *
 */
public class ISCSignatureRequestInterceptor implements HttpRequestInterceptor {

    private static final Logger LOGGER = Logger.getLogger(ISCSignatureRequestInterceptor.class.getName());

    public ISCSignatureRequestInterceptor() {
    }

    @Override
    public void process(HttpRequest request, HttpContext context) throws IOException {
        if (needISCSignature(request, context)) {
            try {
                String signature = SecurityFrameworkFactory.sign();
                request.addHeader("Authorization", "SystemAuth " + signature);//No i18n
                LOGGER.log(Level.FINE, "Adding ISC sign for {0}-{1}.", new Object[]{request.getRequestLine().getUri(), request.getRequestLine().getMethod()});
            }
            catch (Exception e) {
                // Signing failures are wrapped as IOException, the only checked type process may
                // throw, so the request fails instead of going out unsigned.
                throw new IOException(e);
            }
        }
    }

    private static boolean needISCSignature(HttpRequest request, HttpContext context) {
        boolean needISCSignature = getBoolean(context.getAttribute(ConnectionUtil.Constants.NEED_ISC_SIGNATURE));
        if (needISCSignature) {
            return true;
        }
        // Throws ClassCastException for a request that is not an HttpUriRequest.
        HttpUriRequest httpUriRequest = (HttpUriRequest) request;
        RequestLine requestLine = request.getRequestLine();
        return SecurityFrameworkFactory.needISCSignature(httpUriRequest.getURI(), requestLine.getMethod());
    }

    private static boolean getBoolean(Object obj) {
        if (obj == null) {
            return false;
        }
        // An attribute value that is not a Boolean throws ClassCastException.
        return (Boolean) obj;
    }
}

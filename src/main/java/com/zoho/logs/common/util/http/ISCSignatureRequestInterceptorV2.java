/*
 * Applies the same signing rule as ISCSignatureRequestInterceptor, written for the HttpClient 5
 * core interceptor API. The context attribute NEED_ISC_SIGNATURE set to Boolean true forces a
 * signature; otherwise SecurityFrameworkFactory.needISCSignature decides from the request URI and
 * method. The header added is "SystemAuth " followed by SecurityFrameworkFactory.sign().
 */
package com.zoho.logs.common.util.http;

import com.zoho.logs.common.util.sf.SecurityFrameworkFactory;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.protocol.HttpContext;

/**
 *
 * Intercepter which would be used to sign all the {@link HttpRequest}
 *
 */
public class ISCSignatureRequestInterceptorV2 implements HttpRequestInterceptor {

    private static final Logger LOGGER = Logger.getLogger(ISCSignatureRequestInterceptorV2.class.getName());

    public ISCSignatureRequestInterceptorV2() {
    }

    @Override
	public void process(HttpRequest request, EntityDetails entity, HttpContext context) throws HttpException, IOException {
		// The try also covers the decision, so a URISyntaxException from getUri() is rethrown as
		// IOException as well.
		try {
			if (needISCSignature(request, context)) {
			    String signature = SecurityFrameworkFactory.sign();
			    request.addHeader("Authorization", "SystemAuth " + signature);//No i18n
			    LOGGER.log(Level.FINE, "Adding ISC sign for {0}-{1}.", new Object[]{request.getUri(), request.getMethod()});
			}
		} catch (Exception e) {
		    throw new IOException(e);
		}
	}

    private static boolean needISCSignature(HttpRequest request, HttpContext context) throws URISyntaxException {
        boolean needISCSignature = getBoolean(context.getAttribute(ConnectionUtil.Constants.NEED_ISC_SIGNATURE));
        if (needISCSignature) {
            return true;
        }
        HttpRequest httpRequest = request;
        return SecurityFrameworkFactory.needISCSignature(httpRequest.getUri(), request.getMethod());
    }

    private static boolean getBoolean(Object obj) {
        if (obj == null) {
            return false;
        }
        // An attribute value that is not a Boolean throws ClassCastException.
        return (Boolean) obj;
    }

}

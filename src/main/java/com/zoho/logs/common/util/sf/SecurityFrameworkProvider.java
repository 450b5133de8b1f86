/*
 * Hands signing and service-name lookup to the security framework, and gets the calling service's
 * name from an incoming request's ISC signature. The signature is read from the "iscsignature"
 * parameter, or else from an Authorization header that starts with "SystemAuth ". The service name
 * is the part of the signature before the first hyphen.
 */
package com.zoho.logs.common.util.sf;

import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.shaded.com.google.common.base.Splitter;

import javax.servlet.http.HttpServletRequest;

/**
 * Security framework provider used when the security framework is available.
 */
public class SecurityFrameworkProvider extends SecurityFrameworkFactory.AbstractSecurityFrameworkProvider {

    public static final String SYSTEM_AUTH_PREFIX = "SystemAuth ";

    public static final String DCMIGRATION_URL_PREFIX = "/dcmigration/";

    @Override
    public String sign() throws Exception {
        return SecurityUtil.sign();
    }

    public String getServiceName() {
        return SecurityFilterProperties.getServiceName();
    }

    public static String getServiceFromISCSignature(HttpServletRequest request) {
        String iscSignature = getISCSignature(request);
        if (iscSignature == null) {
            return null;
        }

        // Splitter always yields at least one element, so next() does not fail: "svc-123" gives
        // "svc", and a signature with no hyphen is returned whole.
        String iamServiceName = Splitter.on('-').split(iscSignature).iterator().next();

        // For dcmigration URLs a dotted service name is reduced to its second part.
        if (request.getRequestURI().startsWith(DCMIGRATION_URL_PREFIX) && iamServiceName.contains(".")) {
            // With a limit of -1 the split keeps empty parts, and index 1 is the second part:
            // "a.b.c" gives "b", and "x." gives "".
            iamServiceName = iamServiceName.split("\\.", -1)[1];
        }

        return iamServiceName;
    }

    private static String getISCSignature(HttpServletRequest request) {
        String iscSignature = request.getParameter("iscsignature");

        // The header is read only when the parameter is missing or empty as StringUtil.isEmpty
        // judges it; the prefix, including its trailing space, is cut off.
        if (StringUtil.isEmpty(iscSignature)) {
            String authHeader = request.getHeader("Authorization");
            if (authHeader != null && authHeader.startsWith(SYSTEM_AUTH_PREFIX)) {
                iscSignature = authHeader.substring(SYSTEM_AUTH_PREFIX.length());
            }
        }
        return iscSignature;
    }
}

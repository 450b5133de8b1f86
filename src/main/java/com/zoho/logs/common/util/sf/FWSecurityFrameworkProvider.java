/*
 * Decides whether a request to a given URI and HTTP method needs an ISC signature, using the URL
 * rule registered in the "ROOT" security filter properties and then that rule's action rule for
 * the method. A signature is needed only when the action rule is internal and its scoped services
 * include this provider's service name or "all". A missing config, URL rule, action rule or scope
 * list gives false.
 */
package com.zoho.logs.common.util.sf;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.URLRule;

import java.net.URI;
import java.util.List;

/**
 * Security framework provider that decides on ISC signatures
 * from the URL rules scoped to the given service.
 */
class FWSecurityFrameworkProvider extends SecurityFrameworkProvider {

    private String serviceName;

    public FWSecurityFrameworkProvider(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public boolean needISCSignature(URI uri, String method) {
        URLRule urlRule = getURLRule(uri);
        if (urlRule == null) {
            return false;
        }
        ActionRule rule = urlRule.getActionRule(method, null);
        if (rule == null) {
            return false;
        }

        List<String> scopedServices = rule.getScopedServices();
        if (scopedServices == null) {
            return false;
        }

        return rule.isInternal() && (scopedServices.contains(serviceName) || scopedServices.contains("all"));
    }

    private static URLRule getURLRule(URI url) {
        SecurityFilterProperties securityFilterConfig = SecurityFilterProperties.getInstance("ROOT");
        if (securityFilterConfig == null) {
            return null;
        }
        // Only the URI path is matched against the rules, so the host and query string play no
        // part in the lookup.
        URLRule urlRule = securityFilterConfig.getURLRule(url.getPath());
        return urlRule;
    }
}

// Stand-in for the IAM security framework (not on any registry): the named regexes and URL rules
// of one context, kept per context name in FILTER_INSTANCES.
package com.adventnet.iam.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class SecurityFilterProperties {

    public static final Map<String, SecurityFilterProperties> FILTER_INSTANCES = new ConcurrentHashMap<>();

    /**
     * Set by RuleSetParser from the "service-name" attribute of a rule file's root element.
     */
    private static volatile String serviceName;

    private final Map<String, Pattern> regexPatterns = new ConcurrentHashMap<>();

    private final Map<String, URLRule> urlRules = new ConcurrentHashMap<>();

    public SecurityFilterProperties() {
    }

    public static SecurityFilterProperties getInstance(String contextName) {
        return FILTER_INSTANCES.get(contextName);
    }

    public static String getServiceName() {
        return serviceName;
    }

    static void setServiceName(String name) {
        serviceName = name;
    }

    public Pattern getRegexPattern(String regexName) {
        return regexPatterns.get(regexName);
    }

    void addRegexPattern(String regexName, Pattern pattern) {
        regexPatterns.put(regexName, pattern);
    }

    /**
     * Exact path match; null when no rule is configured for the path.
     */
    public URLRule getURLRule(String path) {
        return urlRules.get(path);
    }

    void addActionRule(ActionRule actionRule) {
        urlRules.computeIfAbsent(actionRule.getPath(), p -> new URLRule()).addActionRule(actionRule);
    }
}

// Stand-in for the IAM security framework (not on any registry): one action of a URL rule, as read
// by RuleSetParser from a rule file.
package com.adventnet.iam.security;

import java.util.List;

public class ActionRule {

    private final String path;
    private final String method;
    private final String operationParam;
    private final String operationValue;
    private final boolean internal;
    private final List<String> scopedServices;

    ActionRule(String path, String method, String operationParam, String operationValue, boolean internal, List<String> scopedServices) {
        this.path = path;
        this.method = method;
        this.operationParam = operationParam;
        this.operationValue = operationValue;
        this.internal = internal;
        this.scopedServices = scopedServices;
    }

    public String getPath() {
        return path;
    }

    String getMethod() {
        return method;
    }

    public String getOperationParam() {
        return operationParam;
    }

    public String getOperationValue() {
        return operationValue;
    }

    public boolean isInternal() {
        return internal;
    }

    /**
     * Null when the rule names no scoped services.
     */
    public List<String> getScopedServices() {
        return scopedServices;
    }
}

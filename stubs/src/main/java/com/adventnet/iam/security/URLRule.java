// Stand-in for the IAM security framework (not on any registry): the actions configured for one
// URL path.
package com.adventnet.iam.security;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class URLRule {

    private final List<ActionRule> actionRules = new CopyOnWriteArrayList<>();

    void addActionRule(ActionRule actionRule) {
        actionRules.add(actionRule);
    }

    /**
     * The first action for the method (case-insensitive) whose operation value equals the given
     * one; a null operationValue matches any action of that method. Null when none matches.
     */
    public ActionRule getActionRule(String method, String operationValue) {
        for (ActionRule rule : actionRules) {
            if (rule.getMethod().equalsIgnoreCase(method)
                    && (operationValue == null || operationValue.equals(rule.getOperationValue()))) {
                return rule;
            }
        }
        return null;
    }
}

/*
 * Listener with order -900, so in the factory's order-sorted chain it comes before the local
 * logging listener (900) and the metrics listener (1000). It handles no message and shortens none.
 */
package com.zoho.logs.logclient.v2.listener;

import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;

public final class DefaultFieldsLogListener extends LogListenerInternal {
    public DefaultFieldsLogListener(ProjectServiceLogTypeNames id) {
        super(id);
    }


    @Override
    public boolean onMessage(ProjectServiceLogTypeNames id, ZLMap message) {
        return false;
    }

    @Override
    public int order() {
        return -900;
    }

    @Override
    public String onShorten(ProjectServiceLogTypeNames id, ZLMap message) {
        return null;
    }
}

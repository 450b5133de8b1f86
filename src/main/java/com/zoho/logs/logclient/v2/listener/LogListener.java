package com.zoho.logs.logclient.v2.listener;

import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;

/**
 * Base for user-supplied listeners. Order is fixed at 0 and cannot be overridden, and onMessage
 * defaults to false, so subclasses only need onShorten.
 */
public abstract class LogListener extends LogListenerInternal {
    public LogListener(ProjectServiceLogTypeNames idKey) {
        super(idKey);
    }

    @Override
    public final int order() {
        return 0;
    }

    @Override
    public boolean onMessage(ProjectServiceLogTypeNames id, ZLMap message){
        return false;
    }
}

package com.zoho.logs.logclient.v2.listener;

import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;

/**
 * Listener placed last in the main chain at order 1000. It leaves messages unhandled, returning
 * false, and shortens none, returning null.
 */
public final class MetricsLogListener extends LogListenerInternal {
    public MetricsLogListener(ProjectServiceLogTypeNames idKey) {
        super(idKey);
    }

    @Override
    public boolean onMessage(ProjectServiceLogTypeNames id, ZLMap message){
        return false;
    }

    @Override
    public int order() {
        return 1000;
    }

    @Override
    public String onShorten(ProjectServiceLogTypeNames id, ZLMap message) {
        return null;
    }
}

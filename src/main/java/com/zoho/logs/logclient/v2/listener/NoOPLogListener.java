package com.zoho.logs.logclient.v2.listener;

import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;

/**
 * Fallback listener used when no extra type is wanted or reflective creation fails. It keeps the
 * base defaults and returns null from onShorten.
 */
public final class NoOPLogListener extends LogListener {
    public NoOPLogListener(ProjectServiceLogTypeNames id) {
        super(id);
    }

    @Override
    public String onShorten(ProjectServiceLogTypeNames id, ZLMap message) {
        return null;
    }
}

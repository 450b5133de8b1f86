package com.zoho.logs.logclient.v2.listener;

import com.zoho.logs.logclient.v2.config.ConfigNotifier;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;

import java.util.EventListener;

/**
 * Common base of every listener. It holds the stream key and declares the message hook, the
 * shorten hook and the sort order the factory uses. As a ConfigNotifier it can take part in config
 * notifications.
 */
public abstract class LogListenerInternal extends ConfigNotifier implements EventListener {
    protected final ProjectServiceLogTypeNames idKey;

    public LogListenerInternal(ProjectServiceLogTypeNames idKey) {
        this.idKey = idKey;
        // This runs before subclass field initializers, so overrides cannot rely on their own
        // fields yet. The base version returns false.
        processNotification();
    }

    public abstract boolean onMessage(ProjectServiceLogTypeNames idKey, ZLMap message);

    public abstract int order();

    public abstract String onShorten(ProjectServiceLogTypeNames idKey, ZLMap message);

    @Override
    protected boolean processNotification() {
        return false;
    }
}

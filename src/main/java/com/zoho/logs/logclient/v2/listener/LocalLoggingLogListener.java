/*
 * Writes each non-empty message to a local logger for its key while local logging is on. When no
 * dynamic agent config is available, it writes every non-empty message. Config notifications turn
 * logging on whenever a newer request time shows up, first for the log type and else globally. A
 * task scheduled with the configured expiry turns it off again, and an expiry of -1 turns it off
 * at once. Changes to the flag, the pending task and the cached logger are made under one lock.
 */
package com.zoho.logs.logclient.v2.listener;

import com.zoho.logs.common.util.lock.CloseableLock;
import com.zoho.logs.logclient.v2.AgentScheduleManager;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.config.AgentDynamicConfig;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.local.LocalLoggingManager;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LocalLoggingLogListener extends LogListenerInternal {
    public LocalLoggingLogListener(ProjectServiceLogTypeNames idKey) {
        super(idKey);
        // The super constructor already called processNotification once, before this class's
        // fields, including the lock, were initialized.
        subscribeForNotification();
    }

    private final CloseableLock lock = new CloseableLock(new ReentrantLock());

    private boolean enabled = false;
    private ScheduledFuture<?> future = null;
    private Logger localLogger = null;
    private long localLoggingEnabledTime = 0;

    @Override
    public boolean onMessage(ProjectServiceLogTypeNames idKey, ZLMap message) {
        // The message is written only when the flag is on or no dynamic config exists. A null or
        // empty message is skipped.
        if (enabled || !AgentConfigManager.isAgentdynamicConfigAvailable()) {
            if (message != null && message.size() != 0) {
                final Logger temp = getLocalLogger(idKey);
                if (temp != null) {
                    // The map goes in as the log parameter with an empty pattern, so how it is
                    // written rests on the handlers of that logger.
                    temp.log(Level.SEVERE, "", message);
                }
            }
        }
        return false;
    }

    private Logger getLocalLogger(ProjectServiceLogTypeNames idKey) {
        // The logger is fetched once and cached. An IOException leaves it null, so the current
        // message is dropped and the next one tries again.
        if (localLogger == null) {
            try {
                localLogger = LocalLoggingManager.getLogger(idKey);
            } catch (IOException ignored) {
            }
        }
        return localLogger;
    }

    @Override
    public String onShorten(ProjectServiceLogTypeNames idKey, ZLMap message) {
        return null;
    }

    @Override
    public int order() {
        return 900;
    }

    /**
     * time is the delay in milliseconds before logging turns off again. Any pending turn-off is
     * cancelled first, so only the latest call's timer takes effect.
     */
    public void enableLocalLogging(long time) {
        try (CloseableLock.ResourceLock rl = lock.lock()) {
            enabled = true;
            if (future != null) {
                future.cancel(false);
                future = null;
            }
            // The turn-off task also clears the cached logger, so the next enable fetches a fresh
            // one from LocalLoggingManager.
            future = AgentScheduleManager.schedule(() -> {
                try (CloseableLock.ResourceLock r2 = lock.lock()) {
                    enabled = false;
                    future = null;
                    localLogger = null;
                }
            }, time, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    protected boolean processNotification() {
        try {
            // Null when the dynamic config has no entry for this log type.
            AgentDynamicConfig.LogTypeInfo logTypeInfo = AgentConfigManager.getAgentDynamicConfig().logTypeNameVsLogTypeInfo.get(idKey.logTypeName);
            try (CloseableLock.ResourceLock rl = lock.lock()) {
                // An expiry of -1, either global or for this log type, stops logging at once and
                // cancels the timer. It also ends this notification before any new request is
                // looked at.
                if (enabled && (AgentConfigManager.getAgentDynamicConfig().expireTimeInMS == -1 || (logTypeInfo != null && logTypeInfo.expireTimeInMS == -1))) {
                    enabled = false;
                    if (future != null) {
                        future.cancel(false);
                        future = null;
                    }
                    return true;
                }
            }

            // Request times work as versions: each newer one enables logging once. Example: with a
            // stored time of 0 and a log type request time of 500, logging is enabled with the
            // type's expiry and 500 is stored. A later notice still at 500 does nothing. The
            // global request is checked only when the type has no entry or no newer request.
            if (logTypeInfo != null && localLoggingEnabledTime < logTypeInfo.localLoggingRequestedTime) {
                localLoggingEnabledTime = logTypeInfo.localLoggingRequestedTime;
                enableLocalLogging(logTypeInfo.expireTimeInMS);
            } else if (localLoggingEnabledTime < AgentConfigManager.getAgentDynamicConfig().localLoggingRequestedTime) {
                localLoggingEnabledTime = AgentConfigManager.getAgentDynamicConfig().localLoggingRequestedTime;
                enableLocalLogging(AgentConfigManager.getAgentDynamicConfig().expireTimeInMS);
            }
        } catch (Exception ignored) {
        }
        // Exceptions are ignored, and true is returned either way.
        return true;
    }
}

/*
 * Writes messages given to the shorten hook to a local "LargeLog" log for the stream key. When
 * that write throws IOException, it logs the failure and counts the message as dropped. Ordinary
 * messages pass through unhandled.
 */
package com.zoho.logs.logclient.v2.listener;

import com.zoho.logs.common.util.logging.LoggerUtil;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.local.LocalLoggingManager;
import com.zoho.logs.logclient.v2.metrics.AgentMetricsRegistry;
import com.zoho.logs.shaded.com.codahale.metrics.Counter;

import java.io.IOException;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultLargeLogListner extends LogListenerInternal {
    private static final Logger LOGGER = Logger.getLogger(DefaultLargeLogListner.class.getName());

    public DefaultLargeLogListner(ProjectServiceLogTypeNames idKey) {
        super(idKey);
        // The counter is registered per key through the "id" tag. The assignment runs after the
        // super constructor, so it is not yet set while processNotification runs there.
        discardedMessageCounter = AgentMetricsRegistry.getOrAddCounter("MessageDrop", "LargeLog", "count", Collections.singletonMap("id", idKey), false);
    }

    private Counter discardedMessageCounter;

        @Override
        public boolean onMessage(ProjectServiceLogTypeNames idKey, ZLMap message) {
            return false;
        }

        @Override
        public int order() {
            return 0;
        }

        @Override
        public String onShorten(ProjectServiceLogTypeNames idKey, ZLMap message) {
            try {
                // The result is null whether the write succeeds or fails. Only IOException is
                // caught. Its report goes through LoggerUtil.logPerTenMinutes under the "LargeLog"
                // tag, and then the drop counter goes up.
                LocalLoggingManager.logLocally("LargeLog", idKey, message);
            } catch (IOException e) {
                LoggerUtil.logPerTenMinutes(LOGGER, Level.SEVERE, "Exception while initalizing local logger for large log", e, "LargeLog");
                discardedMessageCounter.inc();
            }
            return null;
        }
}

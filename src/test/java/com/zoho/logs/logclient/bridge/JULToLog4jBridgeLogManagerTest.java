/*
 * Checks that java.util.logging records reach log4j 1 appenders once JULToLog4jBridgeLogManager
 * has read its configuration. Levels are expected mapped, parameters formatted, the caller's class
 * kept as location and the throwable passed through. Each test attaches a collecting appender to
 * the log4j root and undoes its changes to both logging systems afterwards.
 */
package com.zoho.logs.logclient.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JULToLog4jBridgeLogManagerTest {

    /** Keeps every event it is given. */
    private static class CollectingAppender extends AppenderSkeleton {
        final List<LoggingEvent> events = new ArrayList<>();

        @Override
        protected void append(LoggingEvent event) {
            events.add(event);
        }

        @Override
        public boolean requiresLayout() {
            return false;
        }

        @Override
        public void close() {
        }
    }

    /**
     * Receives every event that reaches the log4j root, so the test sees exactly what the bridge
     * forwarded.
     */
    private final CollectingAppender appender = new CollectingAppender();
    private final Logger julRoot = Logger.getLogger("");
    private Handler[] julRootHandlers;

    @Before
    public void setUp() {
        // The JUL root handlers are saved before the bridge is set up, so tearDown can put back
        // exactly these.
        julRootHandlers = julRoot.getHandlers();
        org.apache.log4j.Logger.getRootLogger().addAppender(appender);
        // INFO on this log4j logger decides which bridged records are kept; FINE falls below it.
        org.apache.log4j.Logger.getLogger("bridge.test").setLevel(org.apache.log4j.Level.INFO);
    }

    @After
    public void tearDown() {
        org.apache.log4j.Logger.getRootLogger().removeAppender(appender);
        // Handlers left on the JUL root after the test are removed, the saved ones restored and
        // parent handlers turned back on. Later tests then start from the JUL root as it was
        // before this one.
        for (Handler handler : julRoot.getHandlers()) {
            julRoot.removeHandler(handler);
        }
        for (Handler handler : julRootHandlers) {
            julRoot.addHandler(handler);
        }
        julRoot.setUseParentHandlers(true);
    }

    @Test
    public void julRecordArrivesAtTheLog4jAppender() throws Exception {
        new JULToLog4jBridgeLogManager().readConfiguration();
        Logger julLogger = Logger.getLogger("bridge.test");
        IllegalStateException failure = new IllegalStateException("boom");
        julLogger.log(Level.WARNING, "disk {0} is full", new Object[] { "sda" });
        julLogger.log(Level.SEVERE, "write failed", failure);
        julLogger.log(Level.FINE, "below the log4j level");

        // WARNING maps to WARN and SEVERE to ERROR, while the FINE record is dropped below INFO,
        // leaving two events.
        assertEquals(2, appender.events.size());
        LoggingEvent warning = appender.events.get(0);
        assertEquals("bridge.test", warning.getLoggerName());
        assertEquals(org.apache.log4j.Level.WARN, warning.getLevel());
        // The {0} placeholder is filled from the parameters before the message reaches log4j.
        assertEquals("disk sda is full", warning.getRenderedMessage());
        // The location must name the class that called the JUL logger, not the bridge.
        assertEquals(JULToLog4jBridgeLogManagerTest.class.getName(), warning.getLocationInformation().getClassName());
        LoggingEvent error = appender.events.get(1);
        assertEquals(org.apache.log4j.Level.ERROR, error.getLevel());
        assertSame(failure, error.getThrowableInformation().getThrowable());
    }
}

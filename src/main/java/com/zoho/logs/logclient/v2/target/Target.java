/*
 * Abstract base for log destinations. send() first runs any pending rotation, then drops null or
 * empty logs, opens lazily, shortens logs over the size limit, updates metrics and hands the bytes
 * to the subclass's send0. Subclasses supply open0, send0, rotate0, flush and close. Time-based
 * rotation is one-shot: after each open a scheduled task sets doRotate, the next send rotates
 * (flush, rotate0, mark closed), and the send after that reopens and arms a new trigger. Metrics
 * are registered per subclass name and log-type key.
 */
package com.zoho.logs.logclient.v2.target;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.logclient.v2.AgentScheduleManager;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.config.ConfigNotifier;
import com.zoho.logs.logclient.v2.json.Util;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.listener.LogListenerFactory;
import com.zoho.logs.logclient.v2.listener.LogListenerInternal;
import com.zoho.logs.logclient.v2.metrics.AgentMetricsRegistry;
import com.zoho.logs.shaded.com.codahale.metrics.Counter;
import com.zoho.logs.shaded.com.codahale.metrics.Meter;

import java.io.Flushable;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Target extends ConfigNotifier implements AutoCloseable, Flushable {
    private static final Logger LOGGER = Logger.getLogger(Target.class.getName());
    /**
     * Gives every instance of every subclass a distinct id, starting at 1, that is used in
     * toString.
     */
    private static final AtomicInteger ID_GENERATOR = new AtomicInteger(1);
    private static final int SCHEDUE_TIME_FORDELAY_CLOSING_IN_MILLIS = 5 * 1000;
    public final int id;
    public final ProjectServiceLogTypeNames idKey;
    public final AgentConfig agentConfig;
    // time based rotation
    protected final long rotationIntervalInMillis;
    private ScheduledFuture rotationTriggerFuture;
    protected boolean isOpen = false;
    /**
     * Set by the scheduled trigger task and read by the sending thread in validate.
     */
    public volatile boolean doRotate = false;
    private final Collection<LogListenerInternal> shortenListeners;

    private final Meter logCountMeter;
    private final Meter logSizeMeter;
    private final Counter logCounter;
    private final Counter shortenCounter;
    private final Counter targetSwitchCounter;

    public Target(ProjectServiceLogTypeNames idKey, AgentConfig agentConfig) {
        this(idKey, agentConfig, -1);
    }

    public Target(ProjectServiceLogTypeNames idKey, AgentConfig agentConfig, long rotationIntervalInMillis) {
        this.id = ID_GENERATOR.getAndIncrement();
        this.idKey = idKey;
        this.agentConfig = agentConfig;
        this.rotationIntervalInMillis = rotationIntervalInMillis;
        // Shorten listeners are notified with the original log whenever send has to cut a log
        // down.
        this.shortenListeners = LogListenerFactory.getShortenMessageListeners(idKey, agentConfig.getClass(idKey.logTypeName, "log.listener.truncate"));
        Map<String, ProjectServiceLogTypeNames> tag = Collections.singletonMap("id", idKey);
        logCounter = AgentMetricsRegistry.getOrAddCounter("Target", getClass().getSimpleName(), "count", tag, false);
        shortenCounter = AgentMetricsRegistry.getOrAddCounter("Target", getClass().getSimpleName(), "shorten", tag, false);
        logCountMeter = AgentMetricsRegistry.getOrAddMeter("Target", getClass().getSimpleName(), "log-count", tag, false);
        logSizeMeter = AgentMetricsRegistry.getOrAddMeter("Target", getClass().getSimpleName(), "log-size", tag, false);
        targetSwitchCounter = AgentMetricsRegistry.getOrAddCounter("Target", getClass().getSimpleName(), "switch-count", tag, false);
        if (!(this instanceof UDPTarget)) {
            LOGGER.log(Level.INFO, "Created {0}", this);
        }
    }

    protected final void openIfNeeded() throws IOException {
        // isOpen is set only after open0, ping and trigger registration all succeed, so a throw
        // leaves it false and the next send tries again.
        if (isOpen == false) {
            open0();
            ping();
            registerRotationTrigger();
            isOpen = true;
        }
    }

    private void registerRotationTrigger() {
        if (rotationIntervalInMillis != -1) {
            // Cancelling first prevents two triggers from being pending when a target is reopened.
            cancelRotationTrigger();
            rotationTriggerFuture = AgentScheduleManager.schedule(() -> {
                doRotate = true;
                LOGGER.log(Level.INFO, "rotation trigger {0}.", this);
            }, rotationIntervalInMillis, TimeUnit.MILLISECONDS);
        }
    }

    protected abstract void open0() throws IOException;

    protected boolean ping() throws IOException {
        return true;
    }

    public int getMaxSizeSupported() {
        // Byte limit compared against the serialized length in send; subclasses override it.
        return 262144;
    }

    public final boolean send(ZLMap log) throws IOException, LogException {
        // validate runs before openIfNeeded, so a pending rotation closes the target before it is
        // reopened.
        if (validate(log)) {
            openIfNeeded();
            byte[] data = log.toByteArray();
            // For example, a 300000-byte log exceeds 262144, so it is shortened to the limit and
            // serialized again before sending.
            Tuple<Boolean, ZLMap> shortenedData = shortenIfNeeded(log, data.length);
            if (shortenedData.t1()) {
                log = shortenedData.t2();
                data = shortenedData.t2().toByteArray();
            }
            // Counts the size of the log actually sent, which may be the shortened one.
            markMetrics(log.serializedSize());
            return send0(data, log);
        }
        // An empty log ends here, after validate has had the chance to rotate.
        return false;
    }

    private void markMetrics(long serializedSize) {
        logCounter.inc();
        logCountMeter.mark();
        logSizeMeter.mark(serializedSize);
    }

    private void callShortenListeners(ZLMap log) {
        shortenCounter.inc();;
        for (LogListenerInternal listener : shortenListeners) {
            listener.onShorten(idKey, log);
        }
    }


    protected abstract boolean send0(byte[] bytes, ZLMap log) throws IOException, LogException;

    protected final boolean validate(ZLMap log) throws IOException {
        // The rotation check comes before the null or empty check, so an empty poll from
        // RoutingUnit is enough to carry out a pending rotation.
        if (doRotate == true) {
            rotate();
            doRotate = false;
        }
        return log != null && log.size() != 0;
    }

    private Tuple<Boolean, ZLMap> shortenIfNeeded(ZLMap log, final long dataSize) {
        if (dataSize > getMaxSizeSupported()) {
            ZLMap shortenedLog = Util.shorten(log, getMaxSizeSupported());
            callShortenListeners(log);
            return new Tuple(true, shortenedLog);
        }
        return new Tuple(false, log);
    }

    public final void rotate() throws IOException {
        LOGGER.log(Level.FINE, "Rotating {0}", this);
        // Flushing before rotate0 pushes buffered data into the current output. The trigger is not
        // cancelled here; callers that close for good call cancelRotationTrigger.
        flush();
        rotate0();
        isOpen = false;
    }

    protected final void cancelRotationTrigger() {
        if (rotationTriggerFuture != null) {
            // false lets a trigger that is already running finish.
            rotationTriggerFuture.cancel(false);
            rotationTriggerFuture = null;
        }
    }

    /**
     * Closes the target after a 5-second delay rather than at once. An IOException from rotate is
     * ignored, and the trigger is cancelled either way.
     */
    protected final void scheduleForDelayedClosing() {
        AgentScheduleManager.schedule(() -> {
            try {
                rotate();
            } catch (IOException ex) {
            }
            cancelRotationTrigger();
        }, SCHEDUE_TIME_FORDELAY_CLOSING_IN_MILLIS, TimeUnit.MILLISECONDS);
    }

    protected abstract boolean rotate0() throws IOException;

    /**
     * Default retry interval, which subclasses may override.
     */
    public int retryTimeInSec() {
        return 60;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '{' + "id=" + id
                + ", idKey=" + idKey
                + '}';
    }

    @Override
    protected boolean processNotification() {
        return false;
    }

    /**
     * marks target switch failure. This is called in case of failover.
     */
    public void markTargetSwitchMetrics() {
        targetSwitchCounter.inc();
    }
}

package com.zoho.logs.logclient;

import com.zoho.logs.common.util.ReflectionUtil;
import com.zoho.logs.logclient.v2.Util;

import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used by logclient to subscribe request id from application server.
 * It is added as consumer using reflection when the server library contains "com.zoho.instrument.InstrumentManager".
 */
public class MIRequestIDConsumer implements Consumer<Object> {
    
    private static final String SET_LOGS_CONSUMER = "setLogsConsumer";
    private static final String COM_ZOHO_INSTRUMENT_INSTRUMENT_MANAGER = "com.zoho.instrument.InstrumentManager";
    private static final Logger LOGGER = Logger.getLogger(MIRequestIDConsumer.class.getName());
    private static final MIRequestIDConsumer INSTANCE = new MIRequestIDConsumer();
    private static boolean isConsumerAdded = false;
    
    /* Invoked by the instrument manager.
     * A null value clears the request ID for non-web requests;
     * for an Object[] value, the first element is taken as the request ID. */

    @Override
    public void accept(Object value) {
        // A null value clears the ID only outside web requests, so an ID set for a web request
        // stays in place.
        if (value == null && !LogClientThreadLocal.isWebRequest()) {
            LOGGER.log(Level.FINE, "Removing Request ID");
            LogClientThreadLocal.setRequestID(null);
        }
        if (value instanceof Object[]) {
            Object[] objArray = (Object[]) value;
            if (objArray.length > 0) {
                // The first element is turned into a string, so a null element becomes "null".
                LogClientThreadLocal.setRequestID(String.valueOf(objArray[0]));
                LOGGER.log(Level.FINE, "Setting Request ID");
            }
        }
    }
    
    public static MIRequestIDConsumer getInstance() {
        return INSTANCE;
    }
    
    /**
     * Synchronized and guarded by the flag, so the consumer is registered at most once, and only
     * in a non-grid context.
     */
    public static synchronized void setMIConsumer() throws Exception {
        if (isConsumerAdded) {
            return;
        }
        if (ReflectionUtil.isClassPresent(COM_ZOHO_INSTRUMENT_INSTRUMENT_MANAGER) && Util.isNonGridContext()) {
            MIRequestIDConsumer logsConsumer = MIRequestIDConsumer.getInstance();
            Class<?> cl = Class.forName(COM_ZOHO_INSTRUMENT_INSTRUMENT_MANAGER);
            ReflectionUtil.invokeStaticMethod(cl, SET_LOGS_CONSUMER, new Class[] {Consumer.class}, logsConsumer);
            // Set only after a successful call; if registration throws, a later call tries again.
            isConsumerAdded = true;
            LOGGER.log(Level.INFO, "MiRequestIdConsumer added");
        }
    }
    
    public static boolean isConsumerAdded() {
        return isConsumerAdded;
    }
    
}

/*
 * Holds the settings map for one log type and reads queue settings from its "default_queue_config"
 * sub-map, using an empty map when that key is absent. The queue size falls back to 20000 and the
 * queue type to 1 when their keys are missing.
 */
package com.zoho.logs.manager;

import com.zoho.logs.common.util.NumberUtil;

import java.util.Collections;
import java.util.Map;
import java.util.logging.Logger;

public class LogManagerConf {
    private static final Logger LOGGER = Logger.getLogger(LogManagerConf.class.getName());
    private Map logConf;
    public String logType;
    /**
     * getQueueSize overwrites this field on every call, so a size once read from the map becomes
     * the fallback for later calls.
     */
    private int queueSize = 20000;

    public LogManagerConf(String logtype, Map logConf) {
        this.logType = logtype;
        this.logConf = logConf;
    }

    public String getLogType() {
        return logType;
    }

    public Map getLogManagerConfMap() {
        return logConf;
    }

    public Map getQueueMap() {
        // logConf must not be null, and a value under this key that is not a Map fails the cast.
        Object returnObj=logConf.get("default_queue_config");
        if(returnObj!=null) {
            return (Map) returnObj;
        }
        return Collections.emptyMap();
    }

    public int getQueueSize() {
        queueSize = NumberUtil.getIntFromMap(getQueueMap(), "queue_size", queueSize);
        return queueSize;
    }

    public int getQueueType() {
        int queue_type = NumberUtil.getIntFromMap(getQueueMap(), "queue_type", 1);
        return queue_type;
    }
}

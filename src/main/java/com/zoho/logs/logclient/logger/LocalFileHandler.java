/*
 * Provides a java.util.logging FileHandler whose pattern, size limit, file count and append flag
 * are read from AgentConf.LoggingConf under keys prefixed by the handler name, for example
 * "<handlerName>.limit". The defaults are the caller's pattern, 200000000 bytes, 25 files and no
 * append.
 */
package com.zoho.logs.logclient.logger;

import com.zoho.logs.manager.agent.AgentConf;

import java.io.IOException;
import java.util.logging.FileHandler;

public abstract class LocalFileHandler extends FileHandler {
    public LocalFileHandler(String handlerName, String defaultPattern)
            throws IOException, SecurityException {
        // The lookups are static helpers because they must run inside the super call, before the
        // instance exists.
        super(
                getPattern(handlerName, defaultPattern),
                getLimit(handlerName),
                getCount(handlerName),
                getAppend(handlerName)
        );
    }

    private static String getProperty(String handlerName, String propertyName, String defaultVal) {
        return AgentConf.LoggingConf.getConf(handlerName + "." + propertyName, defaultVal);
    }

    private static String getPattern(String handlerName, String defaultVal) {
        return getProperty(handlerName, "pattern", defaultVal);
    }

    /**
     * A non-numeric configured value makes the constructor fail with NumberFormatException.
     */
    private static int getLimit(String handlerName) {
        return Integer.parseInt(getProperty(handlerName, "limit", "200000000"));
    }

    private static int getCount(String handlerName) {
        return Integer.parseInt(getProperty(handlerName, "count", "25"));
    }

    private static boolean getAppend(String handlerName) {
        // Any value other than "true", case ignored, yields false.
        return Boolean.parseBoolean(getProperty(handlerName, "append", "false"));
    }
}

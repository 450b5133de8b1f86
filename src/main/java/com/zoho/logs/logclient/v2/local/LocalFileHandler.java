/*
 * A java.util.logging FileHandler that writes each record as one CSV line built from the record's
 * log map. Rotation size, file count and append mode are read from the agent config under the
 * handler name before the parent constructor runs. The formatter writes an upper-cased header line
 * at the head of each file. The lower-cased header becomes the field list that the CSV transformer
 * looks up. Records must carry the log map as their first parameter, as
 * LocalLoggingManager.logLocally passes it.
 */
package com.zoho.logs.logclient.v2.local;

import com.zoho.logs.logclient.LogClientUtil;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class LocalFileHandler extends FileHandler {
    private final LogToCSVTransformer csvTransformer;

    public LocalFileHandler(final ProjectServiceLogTypeNames idKey, final String handlerName, final String defaultPattern) throws IOException, SecurityException {
        this(idKey, handlerName, defaultPattern, null);
    }

    public LocalFileHandler(final ProjectServiceLogTypeNames idKey, final String handlerName, final String defaultPattern, final LogToCSVTransformer csvTransformer) throws IOException, SecurityException {
        // The limit, count and append values come from static helpers because super must be the
        // first call, before any instance state exists.
        super(defaultPattern, getLimit(handlerName), getCount(handlerName), getAppend(handlerName));
        setFormatter(getFormatter(idKey, handlerName));
        if (csvTransformer == null) {
            // Without a supplied transformer, the columns come from the lower-cased header, and
            // the extra-fields flag is read under the log type name rather than the handler name.
            this.csvTransformer = new LogToCSVTransformer(getHeader(idKey, handlerName), AgentConfigManager.AGENT_CONFIG.getBoolean(idKey.logTypeName, "local.logging.extrafields"));
        } else {
            this.csvTransformer = csvTransformer;
        }
    }

    private static int getLimit(final String handlerName) {
        // Converts the configured megabytes to bytes, e.g. 10 becomes 10 * 1024 * 1024 = 10485760.
        return (int) (AgentConfigManager.AGENT_CONFIG.getInt(handlerName, "local.logging.limit.mb") * 1024 * 1024);
    }

    private static int getCount(final String handlerName) {
        return AgentConfigManager.AGENT_CONFIG.getInt(handlerName, "local.logging.count");
    }

    private static boolean getAppend(final String handlerName) {
        return AgentConfigManager.AGENT_CONFIG.getBoolean(handlerName, "local.logging.append");
    }

    protected String getHeader(final ProjectServiceLogTypeNames idKey, final String handlerName) {
        final String userHeader = AgentConfigManager.AGENT_CONFIG.getString(handlerName, "local.logging.header");
        // Lower-casing makes the header words usable as the lookup keys into the log map.
        return LogClientUtil.getHeaders(userHeader, idKey.logTypeName).toLowerCase();
    }

    private String getHeader0(final ProjectServiceLogTypeNames idKey, final String handlerName) {
        // The file's head line uses the same header upper-cased, and a newline is added only when
        // missing, e.g. "a b" becomes "A B\n".
        String header = getHeader(idKey, handlerName).toUpperCase();
        if (header.endsWith("\n")) {
            return header;
        }
        return header + '\n';
    }

    protected String format(final ZLMap log) {
        return csvTransformer.transform(log);
    }

    protected Formatter getFormatter(ProjectServiceLogTypeNames idKey, String handlerName)
    {
        return new Formatter() {
            @Override
            public String getHead(Handler h) {
                return getHeader0(idKey, handlerName);
            }

            @Override
            public String format(final LogRecord record) {
                // The record's message is ignored; the first parameter must exist and be a ZLMap,
                // or this throws.
                return LocalFileHandler.this.format((ZLMap) record.getParameters()[0]);
            }
        };
    }
}

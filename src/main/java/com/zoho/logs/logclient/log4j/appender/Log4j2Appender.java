package com.zoho.logs.logclient.log4j.appender;

import com.zoho.logs.logclient.log4j.appender.event.Log4j2LogEvent;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.handlers.Log4jProperties;
import com.zoho.logs.logclient.v2.json.ZLMap;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

/**
 * Custom Log4j2 appender that transforms the log4j2 log events to a ZLMap and
 * passes it to {@link LogAPI}.<br>
 *
 * Configuring in the log4j2 should be like below<br><br>
 * {@code <Log4j2Appender name="Log4j2Appender">} <br>
 * {@code <PatternLayout pattern="%d (%T) [%t] %p %c# - %m" />} <br>
 * {@code </Log4j2Appender>}<br><br>
 * {@code <Async name="Async">} <br>
 * {@code <AppenderRef ref="Log4j2Appender" />} <br>
 * {@code </Async>}
 *
 */
@Plugin(name = "Log4j2Appender", category = "Core", elementType = "appender", printObject = true)
public class Log4j2Appender extends AbstractAppender {

    private static final Logger LOGGER = Logger.getLogger(Log4j2Appender.class.getName());
    private static final org.apache.logging.log4j.Logger LOG4J_LOGGER = LogManager.getLogger("Log4j2Appender");
    /**
     * Filled by createAppender before the appender is returned. append only reads it.
     */
    private Log4jProperties properties = new Log4jProperties();

    /**
     * Custom Handler Constructor
     * @param filter filter
     * @param layout layout
     * @param name name of the appender
     * @param ignoreExceptions whether exceptions are ignored
     */
    public Log4j2Appender(String name, Filter filter, Layout<? extends Serializable> layout, boolean ignoreExceptions) {
        super(name, filter, layout, ignoreExceptions);
    }

    @Override
    public void append(LogEvent event) {
        try {
            // Setting this class's JUL logger to OFF stops all forwarding, as does disabling the
            // agent.
            if(Level.OFF.equals(LOGGER.getLevel()) || !AgentConfigManager.isLogAgentEnabled()) {
                return;
            }
            // The wrapper level says how many wrapper frames to skip when the caller's source is
            // looked up.
            ZLMap log = Log4jAppenderUtil.formLogZLMap(new Log4j2LogEvent(event, properties.getWrapperLevel()), properties);
            LogAPI.log(properties.getLogtypeName(), log);
        } catch (Exception e) {
            // Failures are traced and swallowed so that logging never throws into the application.
            LOG4J_LOGGER.trace( "Exception while forwarding log for "+ Log4j2Appender.class.getName() + " named \"" + getName() + "\".", e);
        }
    }
    private void setExcludeFields(String excludeFields) {
        Log4jAppenderUtil.setExcludeFields(excludeFields, properties);
    }

    private void setwhitelistFields(String whitelistfields) {
        Log4jAppenderUtil.setWhitelistingFields(whitelistfields, properties);
    }

    /**
     * Factory method for creating a Log4j2Appender within the plugin manager.
     */
    @PluginFactory
    public static Log4j2Appender createAppender(@PluginAttribute("name") String name,
                                               @PluginAttribute("logtype") String logtype,
                                               @PluginAttribute("category") String category,
                                               @PluginAttribute("excludeFields") String excludeFields,
                                               @PluginAttribute("whitelistfields") String whitelistFields,
                                               @PluginAttribute("loggerWrapperLevel") String wrapperLevel) {

        // A missing name gives the plugin manager null, and no appender is built.
        if (name == null) {
            AbstractAppender.LOGGER.error("No name provided for Log4j2Appender");
            return null;
        }
        // No filter or layout: the message goes into the ZLMap as is. ignoreExceptions is false.
        Log4j2Appender log4j2Appender =  new Log4j2Appender(name, null, null, false);
        log4j2Appender.properties.setLogtypeName(logtype);
        if(category!=null) {
            // Category is stored upper-cased, e.g. "application" becomes "APPLICATION".
            log4j2Appender.properties.setCategory(category.toUpperCase());
        }
        try {
            // A missing or non-numeric loggerWrapperLevel makes parseInt throw. That is ignored,
            // leaving the Log4jProperties default.
            log4j2Appender.properties.setWrapperLevel(Integer.parseInt(wrapperLevel));
        } catch(Exception e){}

        // Both setters return early on null, so absent attributes keep the defaults.
        log4j2Appender.setExcludeFields(excludeFields);
        log4j2Appender.setwhitelistFields(whitelistFields);
        return log4j2Appender;
    }
}

package com.zoho.logs.logclient.util;

import com.zoho.logs.common.util.JMXConnectionUtil;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.LoggingMXBean;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * <p>Handling getting and setting Log Level in a remote JMX agent</p>
 */
@SuppressWarnings({"JMStaticInitIssue","UseOfSystemOutOrSystemErr"})
public class JMXLogLevelUtil {

    private static final Logger LOGGER = Logger.getLogger(JMXLogLevelUtil.class.getName());

    /**
     * This is the value for getLoggerLevel method in {@link LoggingMXBean}.
     * operation=getLoggerLevel
     */
    private static final String GET_LOG_LEVEL_OPERATION = "getLoggerLevel";
    /**
     * This is the value for setLoggerLevel method in {@link LoggingMXBean}.
     * operation=setLoggerLevel
     */
    private static final String SET_LOG_LEVEL_OPERATION = "setLoggerLevel";
    /**
     * ObjectName of the {@link LoggingMXBean}.
     * java.util.logging:type=Logging
     */
    private static final String LOGGING_OBJECT_NAME = "java.util.logging:type=Logging";

    /**
     * <p> This is the entry point of the JMXLogLevelUtil. Can be used for getting log levels or setting log levels.</p>
     * <code>
     * Usage: JMXLogLevelUtil [pid] [operation (getLoggerLevel or setLoggerLevel)] [Logger Name] [New Log Level]
     * </code>
     * <p>Sample Usage:</p>
     * <p>
     * To get the Log Level for Logger com.zoho.logs.logclient from process 94718:
     * <code>JMXLogLevelUtil 94718 getLoggerLevel com.zoho.logs.logclient</code>
     * To set the Log Level for Logger logs-agent-logger from process 94718 to FINE:
     * <code>JMXLogLevelUtil 94718 setLoggerLevel logs-agent-logger FINE</code>
     *
     * @param args Refer {@link #printUsageNotesAndExit()} for usage info
     * @throws Exception Propagate the exception. This will be exposed to the caller.
     */
    public static void main(String[] args) throws Exception {
        JMXLogLevelUtil.Parameters parameters = validateArgs(args);
        LOGGER.log(Level.INFO, "Validated input args is [{0}].", parameters);
        JMXServiceURL url = JMXConnectionUtil.extractJMXServiceURL(parameters.pid);
        JMXConnector jmxConnector = JMXConnectorFactory.connect(url);
        MBeanServerConnection connection = jmxConnector.getMBeanServerConnection();
        LOGGER.log(Level.FINE, "Creating Proxy object.");
        // Proxy for the remote LoggingMXBean, so get and set calls execute in the target process.
        LoggingMXBean proxyObj = MBeanServerInvocationHandler.newProxyInstance(connection, new ObjectName(LOGGING_OBJECT_NAME), LoggingMXBean.class, false);
        performOperation(parameters, proxyObj);
    }

    private static void performOperation(JMXLogLevelUtil.Parameters parameters, LoggingMXBean proxyObj) {
        // The current level is always read first so a set can report the previous value.
        String level = proxyObj.getLoggerLevel(parameters.loggerName);
        if (parameters.operation) {
            LOGGER.log(Level.INFO, "Logger Level for Logger [{0}] is [{1}].", new Object[]{parameters.loggerName, level});
        } else {
            proxyObj.setLoggerLevel(parameters.loggerName, parameters.newLogLevel);
            LOGGER.log(Level.INFO, "Logger Level for Logger [{0}] changed from [{1}] to [{2}].", new Object[]{parameters.loggerName, level, parameters.newLogLevel});
        }
    }

    // Exits the JVM with status 100 rather than returning when arguments are missing or the
    // operation is unknown.
    private static Parameters validateArgs(String[] args) {
        // pid, operation and logger name are all required
        if (args.length < 3) {
            LOGGER.log(Level.SEVERE, "Insufficent aruguments.");
            printUsageNotesAndExit();
        }
        Parameters parameters = new Parameters();
        parameters.pid = args[0];
        validateOperation(args, parameters);
        initLoggerName(args[2], parameters);
        return parameters;
    }

    private static void initLoggerName(String loggerName, Parameters parameters) {
        parameters.loggerName = loggerName;
    }

    private static void validateOperation(String[] args, Parameters parameters) {
        String operation = args[1];
        // Operation names are matched case-insensitively.
        if (operation.equalsIgnoreCase(GET_LOG_LEVEL_OPERATION)) {
            parameters.operation = true;
        } else if (operation.equalsIgnoreCase(SET_LOG_LEVEL_OPERATION)) {
            // Only the set operation needs a fourth argument.
            if (args.length < 4) {
                LOGGER.log(Level.SEVERE, "New Log Level not specified.");
                printUsageNotesAndExit();
            }
            parameters.operation = false;
            parameters.newLogLevel = args[3];
        } else {
            LOGGER.log(Level.SEVERE, "Invalid 'Operation' specified.");
            printUsageNotesAndExit();
        }
    }

    private static void printUsageNotesAndExit() {
        LOGGER.log(Level.INFO, "Usage: JMXLogLevelUtil <pid> <operation (getLoggerLevel or setLoggerLevel)> <logger name (default or any)> <new log level>");
        // Exit code 100 lets scripts tell a usage error from other failures.
        System.exit(100);
    }

    private static class Parameters {
        // Process ID
        String pid;
        // true implies getLoggerLevel, false implies setLoggerLevel
        boolean operation;
        String loggerName;
        String newLogLevel; // not printed if null. only applicable if operation is setLoggerLevel.

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("PID").append(": ").append(pid).append(", ");
            // Rebuilds the operation name from its first letter: true gives "getLoggerLevel",
            // false "setLoggerLevel".
            sb.append("Operation").append(": ").append(operation ? 'g' : 's').append("etLoggerLevel").append(", ");
            sb.append("Logger Name").append(": ").append(loggerName);
            if (newLogLevel != null) {
                sb.append(", ").append("New Log Level").append(": ").append(newLogLevel);
            }
            return sb.toString();
        }
    }
}

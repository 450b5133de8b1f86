/*
 * Hooks java.util.logging's configuration step so that, after the standard configuration is read,
 * all JUL handlers are dropped and the root logger sends records only to a bridge handler built on
 * the log4j logger repository.
 */
package com.zoho.logs.logclient.bridge;

import com.zoho.logs.common.util.CommonUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class JULToLog4jBridgeLogManager extends LogManager {

    @Override
    public void readConfiguration() throws IOException {
        super.readConfiguration();
        // The CommonUtil executor flag is held false during the reconfiguration and set back to
        // true in finally, even if the reset or handler setup throws.
        CommonUtil.setExecutorFlag(false);
        try {
            Logger rootLogger = Logger.getLogger("");
            // reset() puts the root level back to its default, so the level is captured first and
            // restored last.
            Level levelBeforeReset = rootLogger.getLevel();
            LogManager.getLogManager().reset();
            rootLogger.setUseParentHandlers(false);
            rootLogger.addHandler(new JULToLog4jBridgeHandler(org.apache.log4j.LogManager.getLoggerRepository()));
            rootLogger.setLevel(levelBeforeReset);
        } finally {
            CommonUtil.setExecutorFlag(true);
        }
    }
}

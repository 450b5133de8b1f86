/*
 * Holds process-wide static state for log managers: a LogFrequencyHandler picked at class load
 * from a system property, and a stats frequency time that can be changed. It also turns init
 * failures into the exceptions callers receive.
 */
package com.zoho.logs.manager;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.manager.util.LogFrequencyHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogManagerHelper {
    private static final Logger LOGGER = Logger.getLogger(LogManagerHelper.class.getName());
    private static LogFrequencyHandler logFrequencyHandler = null;
    /**
     * 10 * 16000 gives 160000; setStatsFrequencyTime replaces it for the whole process.
     */
    private static long statsFrequencyTime = 10 * 16000;
    static {
        // The named default class is used when the property is unset. If loading fails, the error
        // is logged and the handler stays null, so getLogFrequencyHandler can return null.
        String logFrequencyHandlerName = System.getProperty("LogFrequencyHandler","com.zoho.logs.manager.util.FileLogFrequencyHandler");
        try{
            logFrequencyHandler = LogManagerUtil.getLogFrequencyHandler(logFrequencyHandlerName);
        } catch(Exception e) {
            LOGGER.log(Level.INFO, "Exception while initializing LogFrequencyHandler due to ", e);
        }
    }
    
    public static LogFrequencyHandler getLogFrequencyHandler() {
        return logFrequencyHandler;
    }
    
    /**
     * Never returns normally. A LogException is rethrown as it is; any other exception is wrapped
     * in a LogManagerException with the instantiation error code, and the original exception is
     * passed along.
     */
    public static void throwException(Exception e) throws Exception {
        if(e instanceof LogException){
            throw e;
        } else {
            throw new LogManagerException(LogManagerException.LogManagerErrorCodes.ERROR_INSTANTIATING_LOG_MANAGER,"Error while instantiating LogManager", e);
        }
    }

    public static void setStatsFrequencyTime(long statsFrqTime) {
        statsFrequencyTime = statsFrqTime;
    }
    
    public static long getStatsFrequencyTime(){
        return statsFrequencyTime;
    }
}

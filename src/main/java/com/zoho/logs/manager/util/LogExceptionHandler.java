package com.zoho.logs.manager.util;

import com.zoho.logs.common.exception.LogException;

/**
 * Halts the JVM when a thread ends with an OutOfMemoryError.
 */
public class LogExceptionHandler implements Thread.UncaughtExceptionHandler {

	public LogExceptionHandler() {		
	}
	
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Any other throwable is ignored here. halt skips shutdown hooks and finalization, so no
        // cleanup runs after an out-of-memory error.
        if (e instanceof OutOfMemoryError) {
        	Runtime.getRuntime().halt(LogException.LogErrorCodes.OUT_OF_MEMORY_ERROR.getErrorCode());
        }     
    }
}

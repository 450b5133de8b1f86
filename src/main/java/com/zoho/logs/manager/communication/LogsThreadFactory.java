/*
 * Builds a named thread for a runnable without starting it; callers start it.
 */
package com.zoho.logs.manager.communication;

public class LogsThreadFactory {
    
    public static Thread createThread(String threadNanme, Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setName(threadNanme);
        return thread;
    }
}

package com.zoho.logs.common.thread;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

public class AppScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {

    public AppScheduledThreadPoolExecutor(String poolName, int corePoolSize, ThreadFactory threadFactory) {
        super(corePoolSize, threadFactory);
        // Registered by name like AppThreadPoolExecutor, so AppThreadPoolStats reports it as a
        // scheduled pool.
        AppThreadPoolStats.addExecutor(poolName, this);
    }
}

/*
 * Declares what a log connection processor supplies: building and post-processing a LogManager and
 * its properties from a LogHeaderConf, recording message counts, reporting a data type, and
 * deregistering MMAP-queue managers by file name.
 */
package com.zoho.logs.manager;

public interface LogConnectionProcessor {

    void postLogManagerCreationOperation(LogManager logManager) throws Exception;
    void markMessageMetrics(LogHeaderConf logHeaderConf, int messageCount) throws Exception;
    LogManager getLogManager(LogHeaderConf headerConf,LogManagerProperties info) throws Exception;
    LogManagerProperties getProperties(LogManagerProperties info, LogHeaderConf headerConf) throws Exception;
    int getDataType();
    void deRegisterMMAPQueueLogManager(String logFileName) throws Exception;
}

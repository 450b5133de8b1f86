/*
 * Runs one retry pass for a registry's primary writer and reschedules itself through
 * RetryController when it has to try again. run() first reads the registry's error code: the
 * socket-buffer, send-failure and queue-threshold codes only adjust the code and reschedule, so
 * the secondary writer keeps taking data. Otherwise it retries the primary through processRetry,
 * which either waits for the existing channel or opens a new connection and writes the header, and
 * then swaps writers back through LogWriterHandlerUtil. When that attempt throws, it counts the
 * failure and walks the registry's failed secondary writers under a class-wide lock with a shared
 * static index, then reschedules. The finally block copies any nonzero next interval into the
 * writer configuration.
 */
package com.zoho.logs.manager.retry;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.util.logging.LoggerUtil;
import com.zoho.logs.manager.LogWriterHandler;
import com.zoho.logs.manager.LogWriterHandlerUtil;
import com.zoho.logs.manager.LogWriterProcessor;
import com.zoho.logs.manager.LogWriterRegistry;
import com.zoho.logs.manager.writer.LogWriter;

import java.nio.channels.ClosedSelectorException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each instance is bound to one registry and is handed to RetryController.rescheduleRetryJob as
 * the job to run again.
 */
public class RetryThread implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(RetryThread.class.getName());
    private LogWriterRegistry logWriterRegistry;
    /**
     * Position in the registry's list of failed secondary writers for the current sweep; it is
     * static, so every RetryThread shares it, and run resets it to zero only while holding the
     * RetryThread.class lock.
     */
    private static int secondaryFailedWritersindex = 0;

    public RetryThread(LogWriterRegistry logWriterRegistry)
    {
        this.logWriterRegistry = logWriterRegistry;
    }

    @Override
    public void run() {
        // The primary writer at the start of the pass; its configuration supplies the retry
        // interval and retry count, and its key labels every log line.
        LogWriter logWriter = logWriterRegistry.getPrimaryWriter();
        LOGGER.log(Level.FINE, "Retry thread started for {0}", logWriter.getUniqueKey());
        LogWriterHandler writerHandler = logWriterRegistry.getPrimaryWriter().getLogManager().getLogWriterHandler();
        // Returning here skips RetryController, so no further pass is scheduled for this registry.
        if(writerHandler.isStopWriting()){
            LOGGER.log(Level.INFO, "StopWriting called ,thus quiting the retry process for {0}", logWriter.getUniqueKey());
            return;
        }
        long retry_interval = logWriter.getWriterConf().getRetryIntervalInMillis();
        LOGGER.log(Level.INFO, "{0} processing retry for logwriter {1} with retry interval of {2}", new Object[]{Thread.currentThread().getName(), logWriter.getUniqueKey(), retry_interval});
        // Stays zero unless a path below reschedules or picks a new interval; the finally block
        // writes the configuration only when this is nonzero.
        long nextRetryInterval = 0;
        try {
            // The code is switched to CHANNEL_NOT_READY, so the next pass goes through
            // waitForChannel instead of opening a new connection.
            if (logWriterRegistry.getErrorCode().equals(LogManagerException.LogManagerErrorCodes.SOCKET_BUFFERSIZE_NOT_AVAILABLE)) {
                LOGGER.log(Level.INFO, "Rescheduling the job so that secondary writer writes the unfit data");
                logWriterRegistry.setErrorCode(LogManagerException.LogManagerErrorCodes.CHANNEL_NOT_READY);
                nextRetryInterval = RetryController.rescheduleRetryJob(this, retry_interval);
                return;
            }
            else if(logWriterRegistry.getErrorCode().equals(LogManagerException.LogManagerErrorCodes.KAFKA_SEND_FAILURE)){
                LOGGER.log(Level.INFO, "Rescheduling the job so that secondary writer writes data for {0} time",retry_interval);
                logWriterRegistry.setErrorCode(LogException.LogErrorCodes.SUCCESS);
                nextRetryInterval = RetryController.rescheduleRetryJob(this, retry_interval);
                return;
            }
            // Queue is still above its minimum threshold and the secondary writer is open, so retry again later.
            else if(logWriterRegistry.getErrorCode().equals(LogManagerException.LogManagerErrorCodes.QUEUE_SIZE_REACHED_MAX_THRESHOLD) && logWriterRegistry.getQueueSize() >= logWriterRegistry.getQueueMinThreshold() && !logWriterRegistry.isSecondaryWriterClosed())
            {
                LOGGER.log(Level.INFO, "Secondary Writer Configured for {0} thus sleeping for {1}", new Object[]{logWriter.getUniqueKey(), retry_interval});
                nextRetryInterval = RetryController.rescheduleRetryJob(this, retry_interval);
                return;
            }
            else if(logWriterRegistry.getErrorCode().equals(LogManagerException.LogManagerErrorCodes.FAILED_QUEUE_REACHED_MAX_THRESHOLD) && logWriterRegistry.getFailedLogDataQueueSize() >=logWriterRegistry.getFailedLogQueueMinThreshold() && !logWriterRegistry.isSecondaryWriterClosed())
            {
                LOGGER.log(Level.INFO, "Secondary Writer Configured for {0} thus sleeping for {1}", new Object[]{logWriter.getUniqueKey(), retry_interval});
                nextRetryInterval = RetryController.rescheduleRetryJob(this, retry_interval);
                return;
            }
            // A value of -1 takes the same path as enabled secondary writers below, so the retry
            // count is never checked.
            int retryCount = logWriter.getWriterConf().getRetryCount();
            // Checking whether secondary writers are configured and eligible to write.
            if ((logWriterRegistry.isSecondayWritersConfigured() && logWriterRegistry.isSecondaryWritersEnabled()) || retryCount == -1) {
                doRetryProcess(writerHandler, logWriter, logWriterRegistry);
            } else {
                LOGGER.log(Level.INFO,"retriesSoFar={0} && allowedRetries={1}"+" for {2}",new Object[]{logWriterRegistry.getNumRetriesSoFar(), retryCount,logWriter.getUniqueKey()});
                // The bound is inclusive: with retryCount 3, attempts run while numRetriesSoFar is
                // 0, 1, 2 or 3, which is four tries, since the catch block adds one per failure.
                // Past that, no attempt is made and control falls through to the close logic.
                if (logWriterRegistry.getNumRetriesSoFar() <= retryCount) {
                    LOGGER.log(Level.INFO, "Retrying {0} time for {1}..", new Object[]{logWriterRegistry.getNumRetriesSoFar(), logWriter.getUniqueKey()});
                    doRetryProcess(writerHandler, logWriter, logWriterRegistry);
                }
            }
            // Reached either after doRetryProcess returned without throwing or after the count
            // check skipped it; either way the count starts again from zero.
            LOGGER.log(Level.INFO, "Primary writer stopped retrying for {0}", logWriter.getUniqueKey());
            logWriterRegistry.resetRetryCount();
            // This path never reschedules, so closing here ends retries for this writer and its
            // log manager.
            if (!logWriterRegistry.isRetrySucceeded()) {
                LOGGER.log(Level.INFO, "Retry failure for {0} ,thus closing the writer and removing from logmanager", logWriter.getUniqueKey());
                LogWriterProcessor.closeWriterAndLogManager(logWriterRegistry, logWriter, null);
            }
            // Clearing the code means the early branches above will not match on a later pass
            // until something sets a new code.
            logWriterRegistry.setErrorCode(LogException.LogErrorCodes.SUCCESS);
        }
        catch (Exception e) {
            // logPerMinute is keyed by the writer's key plus "_retry", which throttles a failure
            // that repeats on every pass.
            if (e instanceof ClosedSelectorException) {
                LoggerUtil.logPerMinute(LOGGER, Level.INFO, "Unharmful ClosedSelectorException for " + logWriter.getUniqueKey(), logWriter.getUniqueKey() + "_retry");
            } else if (e instanceof LogException && ((LogException) e).getErrorCode().equals(LogManagerException.LogManagerErrorCodes.KAFKA_CONF_NOT_AVAILABLE)) {
                LoggerUtil.logPerMinute(LOGGER, Level.INFO, "Kafka conf not available  - " + logWriter.getUniqueKey(), logWriter.getUniqueKey() + "_retry");
            } else {
                LoggerUtil.logPerMinute(LOGGER, Level.SEVERE, "Exception while opening LogWriter for " + logWriter.getUniqueKey() + " due to ", e, logWriter.getUniqueKey() + "_retry");
            }
            // This counter is what the inclusive retryCount check above compares against.
            logWriterRegistry.incrementNumRetriesSoFar();
            if (e instanceof LogException) {
                LogException le = (LogException) e;
                // An invalid service name stretches the wait to 5 * 60 * 1000 = 300000 ms, five
                // minutes, for this reschedule.
                if (le.getErrorCode().equals(LogManagerException.LogManagerErrorCodes.INVALID_SERVICE_NAME)) {
                    retry_interval = 5 * 60 * 1000;
                    nextRetryInterval = 5 * 60 * 1000;
                    LOGGER.log(Level.INFO, "Setting the retry interval to {0} millis", retry_interval);
                }
            }
            try {
                // The index is static, so the lock keeps two passes from moving it at the same
                // time; resetting it starts the sweep at the first failed secondary writer.
                synchronized (RetryThread.class) {
                    secondaryFailedWritersindex = 0;
                    secondaryWriterRetries(writerHandler, logWriter, logWriterRegistry);
                }
            }catch (Exception ex)
            {
                LoggerUtil.logPerMinute(LOGGER, Level.INFO, "Exception while opening secondary Log Writers", ex, "Retry");
            }
            // The interval returned here is what the finally block stores in the writer
            // configuration.
            nextRetryInterval = RetryController.rescheduleRetryJob(this, retry_interval);
            return;
        }
        finally {
            if(nextRetryInterval != 0)
            {
                logWriter.getWriterConf().setRetryIntervalInMillis(nextRetryInterval);
            }
        }
    }

    /**
     * Method to retry the primary writer
     * @throws Exception
     */
    private static void doRetryProcess (LogWriterHandler writerHandler, LogWriter logWriter, LogWriterRegistry logWriterRegistry) throws Exception
    {
        // processRetry throws when the channel is not ready or the reopen fails, so the swap and
        // the status updates below run only after a success.
        processRetry(logWriter, logWriterRegistry);
        logWriterRegistry.setRetryStatus(true);
        LogWriterHandlerUtil.swapFailedLogWritersForRetry(writerHandler, logWriter, logWriterRegistry);
        // The primary is fetched from the registry again rather than taken from the logWriter
        // parameter.
        logWriterRegistry.getPrimaryWriter().setRetryStatus(false);
        logWriterRegistry.resetRetryCount();
    }

    /**
     * Method to retry the failed log writers
     */
    public static void secondaryWriterRetries(LogWriterHandler writerHandler, LogWriter logWriter, LogWriterRegistry logWriterRegistry)
    {
        try {
            // Each call tries the writer at the current index and post-increments it. A success
            // ends the sweep; a failure recurses to the next writer. Example: with three failed
            // writers, if the first throws, the index is 1 and the recursion tries the second; if
            // that succeeds, the third waits for a later pass. Recursion stops once the index
            // reaches the list size.
            if(checkNumberOfTimesRetryCalled(logWriterRegistry)) {
                doRetryForSecondaryWriters(writerHandler, logWriterRegistry.getSecondaryFailedLogWriters().get(secondaryFailedWritersindex++), logWriterRegistry);
            }
        }catch (Exception ex)
        {
            LOGGER.log(Level.INFO, "Exception while reopening secondary Log Writer for " + logWriter.getUniqueKey(), ex);
            secondaryWriterRetries(writerHandler, logWriter, logWriterRegistry);
        }
    }

    /**
     * This method checks whether failed secondary log writers remain to be retried
     */
    public static boolean checkNumberOfTimesRetryCalled(LogWriterRegistry logWriterRegistry)
    {
        // True while the index is below the list size; with an empty list it returns false at once
        // and nothing is retried.
        return logWriterRegistry.getSecondaryFailedLogWriters().size() > secondaryFailedWritersindex;
    }

    /**
     * Method to re-open a failed secondary writer and swap it back if successful.
     * @throws Exception
     */
    private static void doRetryForSecondaryWriters(LogWriterHandler writerHandler, LogWriter logWriter, LogWriterRegistry logWriterRegistry) throws Exception
    {
        // The swap happens only after a successful reopen, and the writer's retry flag is cleared
        // last.
        processRetry(logWriter, logWriterRegistry);
        LogWriterHandlerUtil.swapFailedLogWritersForRetry(writerHandler, logWriter, logWriterRegistry);
        logWriter.setRetryStatus(false);
    }

    /**
     * Method to process the retry: wait for the channel, or re-open and write the header.
     * @throws Exception
     */
    private static void processRetry(LogWriter logWriter, LogWriterRegistry logWriterRegistry) throws Exception {
        // CHANNEL_NOT_READY, which run sets after a socket-buffer failure, means the connection is
        // kept and only its readiness is awaited; any other code means a fresh open plus header
        // write.
        if (logWriterRegistry.getErrorCode().equals(LogManagerException.LogManagerErrorCodes.CHANNEL_NOT_READY)) {
            waitForChannel(logWriter, logWriterRegistry);
            LOGGER.log(Level.INFO, "Retry success , got selector in write mode for {0} , thus swapping writers..", logWriter.getUniqueKey());
        } else {
            LogWriterHandlerUtil.openAndWriteHeader(logWriter);
            LOGGER.log(Level.INFO, "Retry success , got new connection for {0} , thus swapping writers..", logWriter.getUniqueKey());
        }
        // A zero interval is recorded on success; the success path in run never reschedules, so
        // the finally block leaves it at zero.
        logWriter.getWriterConf().setRetryIntervalInMillis(0);
    }

    private static void waitForChannel(LogWriter logWriter,LogWriterRegistry logWriterRegistry) throws Exception {
        try{
            LogWriterHandlerUtil.checkChannelReadiness(logWriter);
        }catch (Exception e)
        {
            // Because && binds tighter than ||, this matches a LogException with SOCKET_CLOSED or
            // any ClosedSelectorException. Resetting the code to SUCCESS makes the next pass
            // reopen instead of waiting again. The exception is rethrown in every case.
            if(e instanceof LogException && ((LogException) e).getErrorCode().equals(LogManagerException.LogManagerErrorCodes.SOCKET_CLOSED) || e instanceof ClosedSelectorException) {
                logWriterRegistry.setErrorCode(LogException.LogErrorCodes.SUCCESS);
            }
            throw e;
        }
    }
}

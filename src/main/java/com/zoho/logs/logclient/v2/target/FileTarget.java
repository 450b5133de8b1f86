/*
 * Base for targets that write length-prefixed records into rotating, optionally compressed files.
 * open0 names the file, lets the subclass prepare it and supply a raw stream, then layers
 * compression and a DataOutputStream on top. send0 appends records and rotates once the byte count
 * reaches the limit. rotate0 closes the stream and hands the file to rotate1. A static
 * disk-threshold flag, shared by every instance, turns sends into no-ops that still report
 * success.
 */
package com.zoho.logs.logclient.v2.target;

import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.common.util.logging.LoggerUtil;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class FileTarget extends Target {

    private static final Logger LOGGER = Logger.getLogger(FileTarget.class.getName());

    private static final AtomicInteger FILE_NAME_UNIQUE_GENERATOR = new AtomicInteger();
    /**
     * Generated once per class load, so this process's file names share it while the counter keeps
     * them distinct, e.g. ending _0, _1, _2 plus the compression extension.
     */
    private static final String UUID_2 = UUID.randomUUID().toString().replace('-', '_');


    protected final AgentConfig.CompressionType compression;

    protected final long maxTotalSize;

    protected static boolean isDiskThresholdReached = false;

    protected String fileName;
    protected DataOutputStream outputStream;
    protected long sizeWritten = 0;

    public FileTarget(ProjectServiceLogTypeNames idKey, AgentConfig agentConfig, long rotationTime, TimeUnit timeUnit, long maxTotalSize) {
        this(idKey, agentConfig, timeUnit.toMillis(rotationTime), maxTotalSize);
    }

    public FileTarget(ProjectServiceLogTypeNames idKey, AgentConfig agentConfig, long rotationIntervalInMillis, long maxTotalSize) {
        super(idKey, agentConfig, rotationIntervalInMillis);
        // The limit is reduced by getMaxSizeSupported(); e.g. 100 with getMaxSizeSupported()
        // returning 10 rotates once 90 payload bytes are written.
        this.maxTotalSize = maxTotalSize - getMaxSizeSupported();
        this.compression = AgentConfig.CompressionType.valueOf(agentConfig.getString(idKey.logTypeName, "compression.type"));
    }

    @Override
    protected final void open0() throws IOException {
        // When usage is over the threshold no file is opened, and sends drop records through the
        // same flag.
        isDiskThresholdReached = IOUtil.getDiskUsagePercentage() > agentConfig.getInt("disk.threshold.percentage");
        if (isDiskThresholdReached) {
            return;
        }
        // Order matters: subclasses read fileName in open1, and DiskFileTarget's getOutputStream
        // needs the file that open1 sets up.
        fileName = getFileName();
        open1();
        OutputStream targetOutputStream = getOutputStream(fileName);
        OutputStream wrappedStream = compression.wrapOutputStream(targetOutputStream);
        outputStream = new DataOutputStream(wrappedStream);
        sizeWritten = 0;
        LOGGER.log(Level.INFO, "creating file {0} for {1}.", new Object[]{fileName, this});
    }

    protected abstract void open1();

    protected String getFileName() {

        return idKey + "_" + UUID_2 + "_" + FILE_NAME_UNIQUE_GENERATOR.getAndIncrement() + "." + compression.getExtension();
    }

    protected abstract OutputStream getOutputStream(String fileName) throws IOException;

    @Override
    protected boolean send0(byte[] bytes,ZLMap log) throws IOException {
        // While the flag is set the record is dropped but true is returned, with the error logged
        // through logPerTenMinutes keyed by the id.
        if (isDiskThresholdReached) {
            LoggerUtil.logPerTenMinutes(LOGGER, Level.SEVERE, "Disk Reached Its threashold percentage for logs. Threashold percentage : " + AgentConfigManager.AGENT_CONFIG.getInt("disk.threshold.percentage") + "%", idKey.toString());
            return true;
        }
        // sizeWritten counts payload bytes only, not the 4-byte length prefixes; e.g. three
        // 100-byte records give 300 while the stream received 312 before compression.
        int dataLength = bytes.length;
        write(dataLength, bytes);
        sizeWritten += dataLength;
        if (sizeWritten >= maxTotalSize) {
            // Reaching the limit rotates at once and then cancels the rotation trigger.
            rotate();
            cancelRotationTrigger();
        }
        return true;
    }

    /**
     * Write the log into current file.
     */
    protected boolean send0(byte[] log) throws IOException {
        if (isDiskThresholdReached) {
            LoggerUtil.logPerTenMinutes(LOGGER, Level.SEVERE, "Disk Reached Its threashold percentage for logs. Threashold percentage : " + AgentConfigManager.AGENT_CONFIG.getInt("disk.threshold.percentage") + "%", idKey.toString());
            return true;
        }
        // Unlike the overload above, this one opens the file first if needed.
        openIfNeeded();
        int logLength = log.length;
        write(logLength, log);
        sizeWritten += logLength;
        if (sizeWritten >= maxTotalSize) {
            rotate();
            cancelRotationTrigger();
        }
        return true;
    }

    private void write(int size, byte[] data) throws IOException {
        // Each record is framed as a big-endian int length followed by its bytes, so a reader can
        // split the records back out.
        outputStream.writeInt(size);
        outputStream.write(data);
    }

    @Override
    protected final boolean rotate0() throws IOException {
        if (outputStream != null) {
            LOGGER.log(Level.INFO, "Rotating file {0} for {1}.", new Object[]{fileName, this});
            close();
            outputStream = null;
            isOpen = false;
            // rotate1 runs after the stream is closed, so the finished file is complete when it is
            // handed on, and before fileName is cleared, since MemoryFileTarget uploads under it.
            rotate1();
            fileName = null;
            return true;
        }
        // With no open stream, as after a rotation or when the threshold blocked opening, there is
        // nothing to rotate and success is still reported.
        return true;

    }

    protected abstract void rotate1();

    @Override
    public void flush() throws IOException {
        IOUtil.flush(outputStream);
    }

    @Override
    public void close() throws IOException {
        IOUtil.close(outputStream);
    }
}

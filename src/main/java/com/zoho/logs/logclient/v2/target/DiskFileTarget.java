/*
 * FileTarget that writes files into the upload directory and registers each with FileUploadAPI
 * twice: when it opens and when it rotates. ping gates writing on disk usage by updating a shared
 * gauge and the shared threshold flag read by FileTarget. The gauge is registered once, by the
 * first instance, and reports usage as a percentage of the configured threshold.
 */
package com.zoho.logs.logclient.v2.target;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.metrics.AgentMetricsRegistry;
import com.zoho.logs.logclient.v2.upload.FileUploadAPI;
import com.zoho.logs.shaded.com.codahale.metrics.Gauge;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class DiskFileTarget extends FileTarget {

    private static final String LOGS_DIR = FileUploadAPI.FULL_UPLOAD_DIR;
    protected File currentFile;
    private static Gauge<Long> diskThresholdGauge;
    private static volatile long diskThresholdPercentage;

    public DiskFileTarget(ProjectServiceLogTypeNames idKey, AgentConfig agentConfig, long rotationTime, TimeUnit timeUnit, long maxTotalSize) {
        super(idKey, agentConfig, rotationTime, timeUnit, maxTotalSize);
        registerDiskThresholdMetrics();
    }

    public DiskFileTarget(ProjectServiceLogTypeNames idKey, AgentConfig agentConfig, long rotationIntervalInMillis, long maxTotalSize) {
        super(idKey, agentConfig, rotationIntervalInMillis, maxTotalSize);
        registerDiskThresholdMetrics();
    }

    @Override
    protected void open1() {

        // FileTarget.open0 sets fileName before calling open1; here parent directories are created
        // and the file is registered with -1L in place of the timestamp used at rotation.
        currentFile = new File(LOGS_DIR, fileName);
        currentFile.getParentFile().mkdirs();
        FileUploadAPI.addFileEntry(currentFile, -1L);
    }

    @Override
    protected OutputStream getOutputStream(String fileName) throws FileNotFoundException {
        // Ignores the fileName argument and appends to currentFile, which open1 must have set
        // first.
        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(currentFile, true)));
    }

    @Override
    protected void rotate1() {
        if (currentFile != null) {
            // Registers the finished file again with the current time, then clears currentFile so
            // a repeated rotation does nothing.
            FileUploadAPI.addFileEntry(currentFile, DateUtil.getCurrentTimeMillis());
            currentFile = null;
        }
    }

    @Override
    public int retryTimeInSec() {
        return 45;
    }

    @Override
    protected boolean ping() throws IOException {
        int diskUsage = IOUtil.getDiskUsagePercentage();
        setDiskThresholdMetricGauge(diskUsage);
        // The flag is static in FileTarget, so this reading affects every file target; usage
        // exactly at the threshold counts as below it.
        isDiskThresholdReached = diskUsage > agentConfig.getInt("disk.threshold.percentage");
        if (isDiskThresholdReached) {
            return false;
        }
        return true;
    }

    protected void registerDiskThresholdMetrics() {
        // diskThresholdGauge is static and set by setDiskThresholdMetricGauge, so only the first
        // instance registers, under its own class name.
        if (diskThresholdGauge == null) {
            diskThresholdGauge = setDiskThresholdMetricGauge(IOUtil.getDiskUsagePercentage());
            AgentMetricsRegistry.registerOrReRegister("Target", getClass().getSimpleName(), "Disk Threshold Usage", Collections.emptyMap(), diskThresholdGauge);
        }
    }

    protected Gauge<Long> setDiskThresholdMetricGauge(int diskUsage) {
        // Usage relative to the threshold: 72% used with a threshold of 90 gives 72 / 90 * 100 =
        // 80, and values above 100 mean the threshold is exceeded.
        float percentageReached = ((diskUsage / (float) agentConfig.getInt("disk.threshold.percentage")) * 100);
        diskThresholdPercentage = (long) percentageReached;
        // The lambda reads the latest stored reading, so the registered gauge sees each update.
        diskThresholdGauge = () -> diskThresholdPercentage;
        return diskThresholdGauge;
    }
}

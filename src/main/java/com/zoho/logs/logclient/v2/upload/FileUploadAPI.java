/*
 * Queues compressed log files from the agent's temp directory and uploads them to the log server
 * as multipart POSTs on a one-minute schedule. Each queued file maps to an upload time and a size,
 * and an upload time of -1 marks a file that is still open; such a file waits until addFileEntry
 * gives it a real time. On each scheduled pass the code first loads files already on disk (once
 * only), then walks the queue. It deletes files that vanished, stayed empty, belong to another
 * project or service, kept an unknown log type, or outlived retention, and uploads the rest until
 * a per-pass limit is reached or an upload fails. Per-log-type counters track queued file count
 * and bytes; they rise when a closed entry is added and fall when it leaves the queue.
 */
package com.zoho.logs.logclient.v2.upload;

import com.zoho.logs.common.date.DateFormat;
import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.common.util.http.ConnectionUtil;
import com.zoho.logs.logclient.v2.AgentConnectionUtil;
import com.zoho.logs.logclient.v2.AgentScheduleManager;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.Util;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.config.AgentDynamicConfigManager;
import com.zoho.logs.shaded.com.codahale.metrics.Counter;
import com.zoho.logs.shaded.com.google.common.base.Splitter;
import com.zoho.logs.shaded.com.google.common.collect.ImmutableList;
import com.zoho.logs.shaded.com.google.common.collect.Maps;
import com.zoho.logs.shaded.org.apache.http.HttpResponse;
import com.zoho.logs.shaded.org.apache.http.client.methods.HttpPost;
import com.zoho.logs.shaded.org.apache.http.entity.mime.MultipartEntityBuilder;
import com.zoho.logs.shaded.org.apache.http.entity.mime.content.AbstractContentBody;
import com.zoho.logs.shaded.org.apache.http.entity.mime.content.FileBody;
import com.zoho.logs.shaded.org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileUploadAPI {

    /**
     * Multipart form field names sent with each upload; WAR_NAME is sent only when a war name is
     * set.
     */
    public static class Params {

        private static final String WAR_NAME = "warName";
        private static final String SERVICE = "service";
        private static final String APPNAME = "appname";
        private static final String FILE = "file";
        private static final String LOGTYPE = "logtype";
    }

    private static final Logger LOGGER = Logger.getLogger(FileUploadAPI.class.getName());

    private static final String UPLOAD_DIR = "temp";

    /**
     * Directory scanned by loadExistingFiles on the first pass; files found there are queued for
     * upload.
     */
    public static final String FULL_UPLOAD_DIR = AgentDynamicConfigManager.FULL_CONFIG_DIR + '/' + UPLOAD_DIR;

    /**
     * Extension of every compression type; a file in the upload directory is queued at startup
     * only when its name ends with one of these.
     */
    private static final List<String> FILE_EXTENSION_TO_LOAD = Arrays.stream(AgentConfig.CompressionType.values()).map(AgentConfig.CompressionType::getExtension).collect(ImmutableList.toImmutableList());

    // wait period to detect a file is closed for further writing (in millis).
    private static final long UPLOAD_FILE_WAIT_TIME = 5 * 60 * 1000L;

    /**
     * Index 0 of each value holds the earliest upload time in millis, or -1 while the file is
     * still open. Index 1 holds the file length read when the entry was added, and the size
     * counter is lowered later by that same stored value. As a concurrent map, its iterator
     * tolerates entries added or replaced during a pass.
     */
    private static final Map<File, ArrayList<Long>> FILES_TO_BE_UPLOADED = Maps.newConcurrentMap();

    private static final int SCHEDULE_TIME_IN_MINUTES = 1;

    // Populate the existing files while initialing the application. Only once
    private static boolean isInitCompleted = false;

    /**
     * Files whose log type was found invalid once; a later invalid finding after the pushed-back
     * upload time deletes the file.
     */
    private static List<File> retryFileList = new ArrayList<>();

    /**
     * Per log type, index 0 is the queued file count counter and index 1 the queued byte counter.
     */
    private static Map<String, ArrayList<Counter>> logTypeVsCounter = new HashMap<>();

    /**
     * Schedules run with an initial delay of 1 and a delay of SCHEDULE_TIME_IN_MINUTES, both in
     * minutes.
     */
    public static void init(){
        AgentScheduleManager.scheduleWithFixedDelay(FileUploadAPI::run,1, SCHEDULE_TIME_IN_MINUTES , TimeUnit.MINUTES);
    }

    /**
     * Queues each file with a compression extension in the upload directory, using its
     * last-modified time plus five minutes as the upload time. If the directory is missing or
     * unreadable, listFiles returns null and nothing is queued. Entries already marked open (-1)
     * are left alone, so a file still being written is not scheduled.
     */
    static void loadExistingFiles() {
        LOGGER.log(Level.INFO, "Loading existing files from {0}", FULL_UPLOAD_DIR);
        final File uploadDir = new File(FULL_UPLOAD_DIR);
        File[] filteredFiles = uploadDir.listFiles((dir, name) -> FILE_EXTENSION_TO_LOAD.stream().anyMatch(name::endsWith));
        if(filteredFiles == null) {
            return;
        }

        for (final File filteredFile : filteredFiles) {
            if (!FILES_TO_BE_UPLOADED.containsKey(filteredFile) || FILES_TO_BE_UPLOADED.get(filteredFile).get(0) != -1) {
                addFileEntry(filteredFile, filteredFile.lastModified() + UPLOAD_FILE_WAIT_TIME);
            }
        }
    }

    /**
     * Queues or updates a file with the given close time (-1 for still open). An existing entry
     * with a later close time wins and the call does nothing. Since every real time exceeds -1,
     * passing -1 only takes effect for a new file or one already open. Replacing a closed entry
     * first removes its old size from the counters; the new size is then added if the new time is
     * not -1.
     */
    public static void addFileEntry(File file, long closeTime) {
        if (FILES_TO_BE_UPLOADED.containsKey(file) && FILES_TO_BE_UPLOADED.get(file).get(0) > closeTime) {
            return;
        }
        LOGGER.log(Level.INFO, "Added file {0} with close time {1}.", new Object[]{file.getName(), DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss.format(closeTime)});
        ArrayList<Long> fileTimeAndSize = new ArrayList<>();
        fileTimeAndSize.add(closeTime);
        fileTimeAndSize.add(file.length());
        ArrayList<Long> previous = FILES_TO_BE_UPLOADED.put(file, fileTimeAndSize);
        if (previous != null && previous.get(0) != -1) {
            decrementCounter(getLogType(file), previous.get(1));
        }
        // Counters are only raised for closed files (close time other than -1), and are lowered
        // only for entries that raised them.
        if(closeTime != -1){
            checkAndIncCounter(getLogType(file), file.length());
        }
    }

    /**
     * One scheduled pass. It does nothing until the agent's dynamic config is available, and it
     * loads files already on disk only on the first pass that gets that far.
     */
    private static void run() {
        if(!AgentConfigManager.isAgentdynamicConfigAvailable()){
            return;
        }
        if (!isInitCompleted) {
            loadExistingFiles();
            isInitCompleted = true;
        }

        int fileToBeUploadCountForThisSchedule = AgentConfigManager.getNumberOfFilesToBeUploadedPerSchedule();
        int filesToBeUploaded = FILES_TO_BE_UPLOADED.size();             //initial load( after restart) takes a huge count. Hence, uploading 10% of it for each schedule.

        if (filesToBeUploaded == 0 || fileToBeUploadCountForThisSchedule == 0) {
            return;
        }
        // Worked case: with the configured limit at 10 and 500 files queued, this pass may upload
        // 50. With 2000 queued, 10% is 200, which is capped to 100. Any other configured limit is
        // used as is.
        if (filesToBeUploaded > 100 && fileToBeUploadCountForThisSchedule == 10) {
            fileToBeUploadCountForThisSchedule = Math.min((filesToBeUploaded * 10 / 100), 100);   // Taking 10% and a max of 100 files can be uploaded per schedule.
        }

        int uploadedCount = 0;
        Iterator<Map.Entry<File, ArrayList<Long>>> iterator = FILES_TO_BE_UPLOADED.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<File, ArrayList<Long>> fileAndTime = iterator.next();
            // t1 is true only when the file was uploaded; t2 is false only when the upload itself
            // failed.
            Tuple<Boolean, Boolean> statusAndReason = processUpload(fileAndTime, iterator);
            if (statusAndReason.t1()) {
                uploadedCount++;                                    //if the file is uploaded, then increase the count
            }
            if (!statusAndReason.t2() || fileToBeUploadCountForThisSchedule <= uploadedCount) {
                break;                                              //if the file is not uploaded due to connection failure, so stopping the upload for this schedule
            }
        }
    }

    /**
     * Decides one queued entry and returns (uploaded, keep going). Checks run in this order:
     * vanished file, still open, upload time not reached, empty file, foreign project or service,
     * unknown log type, past retention, then the upload. Each branch that removes an entry lowers
     * the counters by the stored size, except for a vanished open file, which never raised them.
     */
    private static Tuple<Boolean, Boolean> processUpload(Map.Entry<File, ArrayList<Long>> fileAndTime, Iterator<Map.Entry<File, ArrayList<Long>>> iterator) {
        if (!fileAndTime.getKey().exists()) {
            LOGGER.log(Level.FINE, "File {0} not present, so skipping the import", fileAndTime.getKey().getAbsolutePath());
            if (fileAndTime.getValue().get(0) != -1) {
                decrementCounter(getLogType(fileAndTime.getKey()), fileAndTime.getValue().get(1));
            }
            // Removal goes through the pass's own iterator, so the walk can continue over the rest
            // of the map.
            iterator.remove();
            return new Tuple<>(false, true);
        }

        if (fileAndTime.getValue().get(0) == -1) {
            LOGGER.log(Level.FINE, "{0} File not closed yet.", fileAndTime);
            return new Tuple<>(false, true);
        }
        final long currentTimeMillis = DateUtil.getCurrentTimeMillis();

        if (fileAndTime.getValue().get(0) > currentTimeMillis) {
            LOGGER.log(Level.FINE, "{0} File not uploaded as time for upload is not yet reached", fileAndTime);
            return new Tuple<>(false, true);
        }

        // An empty file is kept while its last write is under five minutes old; after that it is
        // dropped and deleted without an upload.
        if (fileAndTime.getKey().length() == 0L) {
            LOGGER.log(Level.FINE, "File {0} size is zero, Checking for last modified time", fileAndTime.getKey());
            long lastModifiedTime = fileAndTime.getKey().lastModified();

            lastModifiedTime += UPLOAD_FILE_WAIT_TIME;

            if (lastModifiedTime > currentTimeMillis) {
                LOGGER.log(Level.FINE, "File {0} size is zero, but last modified time is comparable with System.currentTimeMillis, so waiting for some mins", fileAndTime.getKey());
                return new Tuple<>(false, true);
            }
            // The entry is known to be closed here, because open entries returned above, so its
            // size was counted and must be removed.
            decrementCounter(getLogType(fileAndTime.getKey()), fileAndTime.getValue().get(1));
            iterator.remove();
            boolean status = fileAndTime.getKey().delete();
            LOGGER.log(Level.INFO, "File {0} deleted as the size is zero even after wait time. ", new Object[]{fileAndTime.getKey(), status});
            return new Tuple<>(false, true);
        }
        String fileName = fileAndTime.getKey().getName();
        // Names are read as project_service_logType. At least two underscores are needed, or
        // next() throws NoSuchElementException. With only two underscores, the third piece keeps
        // the extension, which matches what getLogType returns.
        final Iterator<String> split = Splitter.on('_').split(fileName).iterator();
        String project = split.next();
        String service = split.next();
        String logType = split.next();
        // The check applies only when both this agent's project and service names are set; a file
        // from any other project or service is deleted, not uploaded.
        if (StringUtil.isNotEmpty(LogAPI.PROJECT_NAME) && StringUtil.isNotEmpty(LogAPI.SERVICE_NAME) && (!project.equals(LogAPI.PROJECT_NAME) || !service.equals(LogAPI.SERVICE_NAME))) {
            decrementCounter(getLogType(fileAndTime.getKey()), fileAndTime.getValue().get(1));
            boolean status = fileAndTime.getKey().delete();
            LOGGER.log(Level.INFO, "Invalid service / project file deleted. FileName {0}, File delete status {1}.", new Object[]{fileName, status});
            iterator.remove();
            return new Tuple<>(false, true);
        }

        // An unknown log type gets one retry. The first time, the file is listed and its upload
        // time is pushed one minute ahead, so the time check above skips it. Once that time has
        // passed, a still-unknown type deletes the file. Example: upload time T becomes T+60000,
        // and a pass after T+60000 deletes it.
        if(AgentConfigManager.isInValidLogType(logType)) {
            if (retryFileList.contains(fileAndTime.getKey()) && fileAndTime.getValue().get(0) < currentTimeMillis) {
                retryFileList.remove(fileAndTime.getKey());
                decrementCounter(getLogType(fileAndTime.getKey()), fileAndTime.getValue().get(1));
                boolean status = fileAndTime.getKey().delete();
                LOGGER.log(Level.INFO, "Invalid logtype {0} file deleted. FileName {1}, File delete status {2}.", new Object[]{logType, fileName, status});
                iterator.remove();
            } else {
                retryFileList.add(fileAndTime.getKey());
                LOGGER.log(Level.FINE, "{0} Logtype config not available. Waiting for 5 minutes.", logType);
                ArrayList<Long> fileTimeAndSize = fileAndTime.getValue();
                fileTimeAndSize.set(0, fileAndTime.getValue().get(0)+60000); // Incrementing 1 minute.
                // fileTimeAndSize is the map's own list, already changed in place; the put stores
                // that same list again under the same key.
                FILES_TO_BE_UPLOADED.put(fileAndTime.getKey(), fileTimeAndSize);
            }
            return new Tuple<>(false, true);
        }

        // Retention counts from the upload time, not the current time. Example: 7 days and upload
        // time T give a deletion time of T + 604,800,000 ms; a zero or negative value turns this
        // check off.
        int numberOfDays = AgentDynamicConfigManager.getRetentionDays(logType);

        if (numberOfDays > 0) {
            long dataDeletionTime = fileAndTime.getValue().get(0) + (86400000L * numberOfDays);
            if (currentTimeMillis > dataDeletionTime) {
                decrementCounter(getLogType(fileAndTime.getKey()), fileAndTime.getValue().get(1));
                boolean status = fileAndTime.getKey().delete();
                LOGGER.log(Level.INFO, "Old file trying to get uploaded. So deleting ", new Object[]{fileName, status});
                iterator.remove();
                return new Tuple<>(false, true);
            }
        }
        if (uploadFile(new FileBody(fileAndTime.getKey()), fileAndTime.getKey().getName(), project, service, logType)) {
            decrementCounter(getLogType(fileAndTime.getKey()), fileAndTime.getValue().get(1));
            iterator.remove();
            boolean status = fileAndTime.getKey().delete();
            // Delay is measured from the upload time to just after the upload, and is only logged.
            final long delay = DateUtil.getCurrentTimeMillis() - fileAndTime.getValue().get(0);
            LOGGER.log(Level.INFO, "{0} file is uploaded successfully with {1}ms delay and {2} from the appserver. Hence, users might experience a delay of {3} in logs search.", new Object[]{fileName, delay, (status ? "deleted" : "not deleted"), DateUtil.humanReadableCorrected(delay)});
            return new Tuple<>(true, true);
        }
        // A failed upload returns (false, false) and keeps the entry, so run stops this pass and
        // the file is tried again on a later pass.
        return new Tuple<>(false, false);
    }

    /**
     * Sends one file as a multipart POST and returns true only for a success response. The target
     * URL is the default upload URL for an external agent, otherwise the configured upload domain
     * when set, otherwise the configured IP. Each failure, whether a bad status or an exception,
     * is logged and returns false instead of throwing.
     */
    public static boolean uploadFile(AbstractContentBody fileContentBody, String fileName, String project, String service, String logType) {
        HttpPost post = null;
        try {
            if (AgentConfigManager.isExternal()) {
                post = new HttpPost(AgentConnectionUtil.UrlType.FILE_UPLOAD.getUrl());
            } else if (StringUtil.isNotEmpty(AgentConfigManager.getAgentDynamicConfig().getFileUploadDomain())) {
                post = new HttpPost(AgentConnectionUtil.UrlType.FILE_UPLOAD.getUrl(AgentConfigManager.getAgentDynamicConfig().getFileUploadDomain()));
            } else {
                post = new HttpPost(AgentConnectionUtil.UrlType.FILE_UPLOAD.getUrl(AgentConfigManager.getAgentDynamicConfig().getIPToUpload()));
            }
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.addTextBody(Params.APPNAME, project);
            builder.addTextBody(Params.SERVICE, service);
            builder.addTextBody(Params.LOGTYPE, logType);
            if (StringUtil.isNotEmpty(Util.getWarName())) {
                builder.addTextBody(Params.WAR_NAME, Util.getWarName());
            }
            builder.addPart(Params.FILE, fileContentBody);
            post.setEntity(builder.build());
            HttpResponse response = AgentConnectionUtil.execute(post);
            if (ConnectionUtil.isSuccess(response)) {
                // Drains the response body on success; the failure path reads the body for the log
                // message instead.
                EntityUtils.consumeQuietly(response.getEntity());
                return true;
            }
            LOGGER.log(Level.WARNING, "Upload for {0} failed with status {1}- {2}.", new Object[]{fileName, response.getStatusLine().getStatusCode(), ConnectionUtil.getResponseAsString(response)});
            return false;
        } catch (IOException ioe) {
            LOGGER.log(Level.SEVERE, "Exception {0} while uploading {1}.", new Object[]{ioe, fileName});
            return false;
        } catch (Exception e) {
            // Known connection exceptions are logged at INFO because the file stays queued; others
            // are logged at SEVERE.
            if (AgentConnectionUtil.isKnownException(e)) {
                LOGGER.log(Level.INFO, "Unable to contact logserver due to {0}. Files will be uploaded in the next try and this won't cause any data loss.", e.toString());
            } else {
                LOGGER.log(Level.SEVERE, "Exception {0} while uploading {1}.", new Object[]{e, fileName});
            }
            return false;
        }
    }

    /**
     * Builds the group, type and name tags for one per-log-type metric.
     */
    private static Map<String, String> getMetricsName(String group, String logType, String name) {
        Map<String, String> metricsName = new HashMap<>();
        metricsName.put("group", group);
        metricsName.put("type", logType);
        metricsName.put("name", name);
        return metricsName;
    }

    /**
     * Returns the text between the second and third underscores, e.g. "proj_svc_access_123.gz"
     * gives "access". With exactly two underscores the rest of the name after the second is
     * returned, and "" when fewer.
     */
    private static String getLogType(File file) {
        String name = file.getName();
        int len = name.length();
        int startIdx = 0;
        int endIdx = 0;
        int underscoreCount = 0;
        for (int i = 0; i < len; i++) {
            if (name.charAt(i) == '_') {
                startIdx = (++underscoreCount == 2) ? i + 1 : startIdx;
                if (underscoreCount == 3) {
                    endIdx = i;
                    break;
                }
            }
        }
        // endIdx stays 0 when there is no third underscore, so endIdx < startIdx holds exactly
        // when a second underscore was seen but no third.
        return endIdx < startIdx ? name.substring(startIdx) : name.substring(startIdx, endIdx);
    }

    /**
     * Adds one file and its size to the counters for logType. On first use for a type, it creates
     * both counters by passing 1 and size to LogAPI.metricCount. If creation throws, nothing is
     * stored, so the next call tries again, and decrements for that type do nothing in the
     * meantime.
     */
    private static synchronized void checkAndIncCounter(String logType, long size) {
        if (logTypeVsCounter.containsKey(logType)) {
            logTypeVsCounter.get(logType).get(0).inc();
            logTypeVsCounter.get(logType).get(1).inc(size);
        } else {
            try {
                ArrayList<Counter> counter = new ArrayList<>();
                final Counter fileCounter = LogAPI.metricCount(getMetricsName("fileupload", logType, "fileCount"), 1, false);
                final Counter fileSizeCounter = LogAPI.metricCount(getMetricsName("fileupload", logType, "fileSize"), size, false);
                counter.add(fileCounter);
                counter.add(fileSizeCounter);
                logTypeVsCounter.put(logType, counter);
            } catch (Exception ignore) {
                // We don't need metrics collection crash nor do we want to stop of service
            }
        }
    }

    /**
     * Removes one file and its size from the counters, and ignores a log type with no counters. It
     * shares the class lock with checkAndIncCounter because logTypeVsCounter is a plain HashMap.
     */
    private static synchronized void decrementCounter(String logType, long size) {
        if (logTypeVsCounter.containsKey(logType)) {
            logTypeVsCounter.get(logType).get(0).dec();
            logTypeVsCounter.get(logType).get(1).dec(size);
        }
    }
}

package com.zoho.logs.manager.upload;

import com.zoho.logs.manager.agent.ServiceConfigurations;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * TimerTask for FileUploader which uploads the registered failed log files.
 */
public class FileUploadTimerTask extends TimerTask {

    private static final Logger LOGGER = Logger.getLogger(FileUploadTimerTask.class.getName());

    private volatile static FileUploadTimerTask uploader = null;

    private String failureDir;

    private boolean init = true;

    /**
     * To initialize this class with default failure directory
     *
     * @return FileUploadTimerTask instance.
     */
    public static FileUploadTimerTask getInstance() {
        // Relative path, resolved against the process working directory.
        return getInstance("../logs/failedLogs/");
    }

    /**
     * To get registered instance of FileUploadTimerTask class
     *
     * @param failedLogsDir path of the failedLogs directory
     * @return returns the FileUploadTimerTask instance.
     */
    public static FileUploadTimerTask getInstance(String failedLogsDir) {
        LOGGER.log(Level.INFO, "FileUploader Initializing...");
        // The check and assignment are not atomic; concurrent first calls can each create an
        // instance, and a later directory argument is ignored once one exists.
        if (uploader == null) {
            uploader = new FileUploadTimerTask();
            uploader.failureDir = failedLogsDir;
        }
        LOGGER.log(Level.FINE, "FileUploader  instance is {0} ", uploader);
        return uploader;
    }

    @Override
    public void run() {
        // Existing files are loaded once, on the first timer run, and before the upload-enabled
        // check, so they are registered even while uploads are paused.
        if (init) {
            LOGGER.log(Level.INFO, "Calling FailedFileUploadAPI init.");
            FileUploadApi.loadExistingFailedLogFiles(failureDir);
            init = false;
        }
        if (!ServiceConfigurations.isFileUploadEnabled()) {
            LOGGER.log(Level.FINE, "File upload temporarily stopped");
            return;
        }
        LOGGER.log(Level.FINE, "FailedFileUploader started running");
        try {
            FileUploadApi.uploadFiles();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while importing failed logs to LogServer ", e);
        }
    }

}

/*
 * Writes log records to files under a directory built from the writer conf, the service name and a
 * period path, and rotates them by time period or by file size. open derives dateStr from
 * lastRotatedTime, creates the directory, builds the file name, records whether the file already
 * existed (append) and opens a buffered stream in append mode. write optionally filters by the
 * level column, then writeData appends the record followed by the delimiter. rotate closes and
 * reopens the file. close clears writer and currentFile, so open must run again before the next
 * write.
 */
package com.zoho.logs.manager.writer;

import com.csvreader.CsvReader;
import com.zoho.logs.common.date.DateFormat;
import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.date.StartEndTime;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.common.util.LogLevel;
import com.zoho.logs.common.util.LogTypes;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.LogManagerUtil;
import com.zoho.logs.manager.upload.FileUploadApi;
import com.zoho.logs.manager.util.ServerIdentifier;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileWriter extends LogWriter {

    private static final Logger LOGGER = Logger.getLogger(FileWriter.class.getName());
    private File dir = null;
    private String serviceLogDir = null;
    private boolean isFlatDirStructure = false;
    private boolean append = false;
    private String filePattern = null;
    private DataOutputStream writer = null;
    private String cleanup_unit = null;
    private int cleanup_time = 0;
    private String level = null;
    private String excludeLevel = null;
    /**
     * Index of the "level" column in the log type's header list, or -1 when that list is null. It
     * is only set when level or excludeLevel is configured.
     */
    private int columnPosition;
    /**
     * Timestamp of the last file presence check, used by checkFileExists to throttle the check.
     */
    private long lastFileCheckTime = DateUtil.getCurrentTimeMillis();
    /**
     * Period string such as yyyy/MM/dd/HH. It stays null until open sets it for day, hour or
     * minute rotation, and rotate compares the current period against it.
     */
    protected String dateStr = null;
    /**
     * Static, so the value is shared by every FileWriter and subclass instance. The most recent
     * open of any of them decides it.
     */
    static boolean isDiskThresholdReached = false;
    /**
     * Bytes appended after every record in writeData.
     */
    private final byte[] delimiter;
    private File currentFile = null;
    private static final String AUDIT_SUFFIX = "_audit";
    private static final String NEW_LINE = "\n";
    protected static final int BUFFER_SIZE = 128000;
    /**
     * Interval passed to DateUtil.isTimeReached when throttling the file presence check.
     */
    private static final int FILE_PRESENCE_INTERVAL_TIME = 1;

    public FileWriter(LogManager logManager, WriterConf writerConf) throws Exception {
        super(logManager, writerConf);
        // Upload files always end records with a plain newline. Other files may use the configured
        // quoted delimiter. The field is final, so it must be assigned here, before init runs.
        delimiter = getFileWriterConf().isFileToBeUploaded() ? NEW_LINE.getBytes() : getDelimiterByteArray();
        init();
    }

    private void init() throws Exception {
        dir = getLogsDir();
        // Ends with a separator, e.g. <writerDir>/<service>/, so callers append names directly.
        serviceLogDir = dir + IOUtil.FILE_SEP + getServiceName() + IOUtil.FILE_SEP;
        filePattern = getFileWriterConf().getFileNamePattern();
        isFlatDirStructure = getFileWriterConf().isFlatDirStructure();
        cleanup_unit = getFileWriterConf().getCleanupUnit();
        cleanup_time = getFileWriterConf().getCleanupTime();
        LOGGER.log(Level.INFO, "CleanupUnit::{0} && CleanupTime::{1} && Dir-Structure::{2}", new Object[] {cleanup_unit,cleanup_time,getFileWriterConf().getDirStructure()});
        LOGGER.log(Level.FINER, "WRITER CONF PARAMS {0}", writerConf);
        LOGGER.log(Level.FINER, "ServiceName={0} & Logtype={1}", new Object[] {getServiceName(), getLogType()});
        level = getFileWriterConf().getLevel();
        excludeLevel = getFileWriterConf().getExcludeLevel();
        // The level column is resolved only when filtering is configured. If the header list has
        // no "level" entry, indexOf gives -1.
        if (level != null || excludeLevel != null){
            List<String> headerList = LogTypes.getHeaderList(logManager.getLogType());
            columnPosition = headerList == null ? -1 : headerList.indexOf("level");
        }
    }

    @Override
    public boolean isRotationNeeded() throws Exception {
        // The base class's time check runs first. The size check applies only while a file is open
        // and a size is configured, where -1 disables it. Example: with a size of 1048576 and a
        // file of exactly 1048576 bytes, the result is true.
        boolean rotationNeeded = super.isRotationNeeded();
        if(rotationNeeded) {
            return true;
        }
        long fileRotationSize = super.getFileWriterConf().getFileRotationSizeInBytes();
        if(currentFile != null && fileRotationSize != -1) {
            long currentFileSize = currentFile.length();
            return currentFileSize >= fileRotationSize;
        }
        return false;
    }

    @Override
    public boolean isRotateSupported() {
        return true;
    }

    public long getDateToCleanup(){
        return LogManagerUtil.getDateToBeCleanup(cleanup_unit,cleanup_time);
    }

    /**
     * Fills the rotate pattern with APP_IP and the previous day's date in dd-MM-yyyy format. It
     * then passes IOUtil.renameFile the directory serviceLogDir+logType, the IP-based old name,
     * the new name and the suffix. Audit writers add _audit to both names.
     */
    protected void renameOldLogFiles() {
        LOGGER.log(Level.INFO, "Started renaming old files");
        String rotatepattern = getFileWriterConf().getRotatePattern();
        LOGGER.log(Level.INFO, "Rotate pattern for new file name is {0}", rotatepattern);
        Map<String, String> replaceMap = new HashMap<>();
        replaceMap.put("APP_IP", getIPAddress());
        replaceMap.put("DATE", DateFormat.dd_hyphen_MM_hyphen_yyyy.format(DateUtil.getPreviousDateInMillis()));
        String newFileName = StringUtil.replace(rotatepattern, replaceMap);
        LOGGER.log(Level.INFO, "The new constructed file name is {0}", newFileName);
        if (level != null && level.equalsIgnoreCase("audit")) {
            IOUtil.renameFile(serviceLogDir+getLogType(), getIPAddress()+AUDIT_SUFFIX, newFileName+AUDIT_SUFFIX, getSuffix());
        } else {
            IOUtil.renameFile(serviceLogDir + getLogType(), getIPAddress(), newFileName, getSuffix());
        }
    }

    /**
     * Open new file to write logs for writerConf
     * @param rename - true when it is called from rotated the current log file
     * @throws Exception if file creation fails
     */
    @Override
    public void open(boolean rename) throws Exception {
        if(rename) {
            renameOldLogFiles();
        }
        open();
    }

    @Override
    public void open() throws Exception {
        // Usage above 90 percent makes BinaryFileWriter drop records for upload files until a
        // later open sees lower usage.
        isDiskThresholdReached = IOUtil.getDiskUsagePercentage() > 90;
        // Runs before super.open, using the lastRotatedTime value that exists before that call.
        renameIfNeeded();
        super.open();
        // When none of the three rotations is set, dateStr keeps its previous value, which is null
        // on the first open.
        if (getWriterConf().isDayRotation()) {
            dateStr = DateFormat.yyyy_slash_MM_slash_dd.format(lastRotatedTime);
        } else if (getWriterConf().isHourRotation()) {
            dateStr = DateFormat.yyyy_slash_MM_slash_dd_slash_HH.format(lastRotatedTime);
        } else if (getWriterConf().isMinuteRotation()) {
            dateStr = DateFormat.yyyy_slash_MM_slash_dd_slash_HH_slash_mm.format(lastRotatedTime);
        }
        String logDirectoryPath = getCurrentLogDir();
        String fileName = getFileName();
        File logDirectory = createLogDir(logDirectoryPath);
        currentFile = new File(logDirectory.getAbsoluteFile() + IOUtil.FILE_SEP + fileName);
        // Must run before setWriter, because FileOutputStream creates the file and exists() would
        // then always be true.
        checkForAppend();
        // Only upload files that did not exist before this open are registered with FileUploadApi.
        if (!append && getFileWriterConf().isFileToBeUploaded()) {
            handleFileRegistry();
        }
        setWriter();
        LOGGER.log(Level.INFO, "New File {0} Created.", currentFile);
    }

    protected void setWriter() throws Exception {
        // The stream is opened in append mode, so content already in an existing file is kept. It
        // is buffered with BUFFER_SIZE bytes.
        setWriter(new DataOutputStream(new BufferedOutputStream(new FileOutputStream(currentFile, true), BUFFER_SIZE)));
    }

  private void checkForAppend() {
    append = currentFile.exists();

  }

    /**
     * If mkdirs returns false but the directory now exists, the case is treated as creation by
     * another thread and accepted. The method throws only when the directory is still absent.
     */
    private static File createLogDir(String logDirectoryPath) throws Exception {
        File logDirectory = new File(logDirectoryPath);
        if (!logDirectory.exists()) {
            boolean dirCreated = logDirectory.mkdirs();
            boolean exists = logDirectory.exists();
            if (!exists && !dirCreated) {
                throw new LogManagerException(LogManagerException.LogManagerErrorCodes.FAILED_TO_CREATE_DIR, "Failed to create directory " + logDirectory);
            } else if (exists && !dirCreated) {
                LOGGER.log(Level.INFO, " {0} dir already created by another thread", logDirectory);
            } else {
                LOGGER.log(Level.INFO, " {0} dir created", logDirectory);
            }
        }
        return logDirectory;
    }

    private void renameIfNeeded() {
        // Example: if the last rotation was at 23:00 two days ago, diff is 25 hours, which is at
        // least 86400000 ms, so the rename runs. If the last rotation was yesterday at 10:00, diff
        // is 14 hours and the method returns.
        long diff = StartEndTime.getDayStartTime() - lastRotatedTime; //Diff only for OPEN
        if (diff < 86400000L) {
            return;
        }
        if (StringUtil.isNotEmpty(getFileWriterConf().getRotatePattern())) {
            renameOldLogFiles();
        }
    }

    public String getSuffix() {
        return getFileWriterConf().getFileSuffix();
    }

    public String getLogDirPath() {
        return serviceLogDir;
    }


  @Override
  public byte[] getFirstLogRecord() throws Exception {
    return getFileHeader(logManager.getLogType());
  }

  private byte[] getFileHeader(String logType) throws Exception {

    // Single-master setups and the others, sas and META types use the configured header bytes.
    // Otherwise, in multi-master mode, the header is built from the log type's header list.
    if (!ServerIdentifier.isMultiMaster() || logType.equalsIgnoreCase("others") || logType.equals("sas") || logType.equalsIgnoreCase("META")) {      //No i18n
      return logManager.getLogHeaderConf().getFileHeaderByte();
    } else {
      List<String> headerList = LogTypes.getHeaderList(logType);
      if (headerList == null) { // No i18n
        return null;
      }
      // Example: [time, level, msg] becomes "TIME LEVEL MSG" in UTF-8. A null list gives a null
      // header.
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < headerList.size(); i++) {
        sb.append(headerList.get(i).toUpperCase());
        if (i != (headerList.size() - 1)) { // No i18n
          sb.append(" "); // No i18n
        }
      }
      return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

  }

    @Override
    public int rotate() throws Exception {//No i18n
        // The current period string. If it differs from dateStr, the period that the open file
        // covers has ended.
        String tsDate = LogManagerUtil.getDateFormattedStr(this); //No i18n
        boolean rename = false;
        // A file that reached rotation_size is rotated within the same period only when the new
        // name differs, i.e. for upload files, whose names carry a nanoTime.
        long rotationSize = getFileWriterConf().getFileRotationSizeInBytes();
        boolean sizeReached = getFileWriterConf().isFileToBeUploaded() && rotationSize != -1 && currentFile != null && currentFile.length() >= rotationSize;
        // Nothing rotates while dateStr is null, that is before open has set it or when no day,
        // hour or minute rotation is configured.
        if (dateStr != null && (!dateStr.equals(tsDate) || sizeReached)) {
            rotating = true;
            close();
            dateStr = tsDate;
            // A rotate pattern makes the reopen rename the old files first, through open(true).
            if(StringUtil.isNotEmpty(getWriterConf().getRotatePattern())) {
                rename = true;
            }
            open(rename);
            rotating = false;
            // 3 is returned after the file was reopened, and 4 when nothing changed.
            return 3;
        }
        return 4;
    }

  @Override
  public void writeHeader(byte[] entry) throws Exception {
    // The header is written only for the CSV formatter, and only into a file that did not exist at
    // open, so appending to an existing file never repeats the header.
    if (getDataFormatter() instanceof CSVLogDataFormatter && !append) {
      LOGGER.log(Level.FINE, "File Header to be written to FileName:{0}", currentFile);
      getWriter().write(entry);
      getWriter().write(getBytes(NEW_LINE));//No i18n
    }
  }

    /**
     * Write logs to currentFile
     * @param data
     * @throws Exception if unable to write data
     */
    @Override
    public int write(byte[] data) throws Exception {
        // Without level filtering, every record is written. Otherwise the first space-separated
        // CSV record in data is parsed to read its level column.
        if(level == null && excludeLevel == null) {
            writeData(data);
        } else {
            CsvReader cr = null;
            ByteArrayInputStream bais = null;
            try {
                bais = new ByteArrayInputStream(data);
                cr = new CsvReader(bais, ' ', StandardCharsets.UTF_8);
                cr.setEscapeMode(1);
                cr.setSafetySwitch(false);
                cr.readRecord();
                String value = cr.get(columnPosition);
                // An audit writer keeps only AUDIT rows, and an excludeLevel=audit writer keeps
                // every row except AUDIT. Any other row is dropped but still returns the success
                // status. Example: with the level column at 1, "t1 AUDIT msg" goes only to the
                // audit writer.
                if ((level != null && level.equalsIgnoreCase("audit")) && value.equalsIgnoreCase(LogLevel.AUDIT.toString())) {//No i18n
                    LOGGER.log(Level.FINER, "Incoming message belongs to AUDIT Level, so storing in separate file");
                    writeData(data);
                } else if ((excludeLevel != null && excludeLevel.equalsIgnoreCase("audit")) && !value.equalsIgnoreCase(LogLevel.AUDIT.toString())) {//No i18n
                    writeData(data);
                }
            } finally {
                IOUtil.closeStream(bais);
                IOUtil.closeReader(cr);
            }
        }
        return getWriteSuccessStatus();
    }

    private void writeData(byte[] data) throws Exception {
        try {
            // Null or empty data writes nothing, not even the delimiter.
            if (data != null && data.length > 0) {
                checkFileExists();
                getWriter().write(data);
                getWriter().write(delimiter);
            }
        } catch (Exception e) {
            // Errors map the same way as in BinaryFileWriter: FILE_NOT_FOUND for a deleted file,
            // LogExceptions rethrown as they are, and everything else wrapped as
            // UNABLE_TO_WRITE_DATA.
            if (e instanceof FileNotFoundException) {
                LOGGER.log(Level.SEVERE, "Exception while writing data to file , File may be get deleted in runtime", e);
                throw new LogException(LogException.LogErrorCodes.FILE_NOT_FOUND, e);
            }
            LOGGER.log(Level.SEVERE, "Exception while writing data to File", e);
            if (e instanceof LogException) {
                throw e;
            }
            throw new LogManagerException(LogManagerException.LogManagerErrorCodes.UNABLE_TO_WRITE_DATA, e);
        }
    }

    protected void checkFileExists() throws Exception {
        // The file is tested at most once per FILE_PRESENCE_INTERVAL_TIME, as judged by
        // isTimeReached. A file that is missing or not writable then raises FILE_NOT_FOUND.
        if(!DateUtil.isTimeReached(lastFileCheckTime, FILE_PRESENCE_INTERVAL_TIME)) {
            return;
        }
        lastFileCheckTime = DateUtil.getCurrentTimeMillis();
        if(currentFile.canWrite()) {
            return;
        }
        throw new LogException(LogException.LogErrorCodes.FILE_NOT_FOUND,"File "+currentFile+" was not present while writing");
    }

    @Override
    public void flush() {
        if (getWriter() != null) {
            try {
                getWriter().flush();
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Exception while Flushing data ", e);
            }
        }
    }

    @Override
    public void close() {
        // Flushes first. If no stream is open, nothing else happens. Afterwards writer and
        // currentFile are null until the next open.
        flush();
        if (getWriter() == null) {
            return;
        }
        try {
            String fileName = currentFile.getAbsolutePath();
            getWriter().flush();
            IOUtil.closeStream(getWriter());
            LOGGER.log(Level.INFO, "File {0} closed successfully", fileName);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception while closing file", e);
        }
        setWriter(null);
        currentFile = null;
    }

    private void handleFileRegistry() {
        // Registers the file, passing the current time plus the rotation interval in milliseconds
        // as the second argument.
        FileUploadApi.addFileEntry(currentFile, DateUtil.getCurrentTimeMillis()+LogManagerUtil.getRotateTimeInMillis(this));
    }

    public boolean isFlatDirStructure() {
        return isFlatDirStructure;
    }

    protected DataOutputStream getWriter() {
        return writer;
    }

    protected void setWriter(DataOutputStream writer) {
        this.writer = writer;
    }

    public File getCurrentFile() {
        return currentFile;
    }

    private String getLogType() {
        return logManager.getLogHeaderConf().getLogType();
    }

    private String getIPAddress() {
        return logManager.getLogHeaderConf().getAppIpAddress();
    }

    private String getServiceName() {
        return logManager.getLogHeaderConf().getServiceName();
    }

    private String getAccount() {
        return logManager.getLogHeaderConf().getAccount();
    }

    private File getLogsDir() {
        Map<String, String> replaceMap = new HashMap<>();
        replaceMap.put("user.home", CommonUtil.getUserHomeDir());
        // The "user.home" placeholder in the configured writer directory is replaced with the
        // user's home directory.
        final String logsDir = StringUtil.replace(getFileWriterConf().getWriterDir(), replaceMap);
        return new File(logsDir);
    }

    private byte[] getDelimiterByteArray() {
        if(getFileWriterConf().getDelimiter() == null) {
            return NEW_LINE.getBytes();
        }
        // Example: a delimiter "|" produces the bytes of ` "|"` followed by a newline, so each
        // record ends with a space, the quoted delimiter and a line break.
        final String delimiterStr = new StringBuilder().append(" \"").append(getFileWriterConf().getDelimiter()).append("\"").append(NEW_LINE).toString(); //No i18n
        return delimiterStr.getBytes();
    }

    private String getCurrentLogDir() {
        // There are three layouts. Nested gives serviceLogDir/dateStr/. Flat upload gives the root
        // of the writer directory. Other flat writers get serviceLogDir/logType/.
        if (!isFlatDirStructure) {
            return serviceLogDir + dateStr + IOUtil.FILE_SEP;
        } else if (getFileWriterConf().isFileToBeUploaded()) {
            return dir.getAbsolutePath() + IOUtil.FILE_SEP;
        }

        return serviceLogDir + getLogType() + IOUtil.FILE_SEP;
    }

    private String getFileNamePattern() {
        return getFileNamePattern(false);
    }

    private String getFileNamePattern(boolean isSecWriter) {
        // Slashes in dateStr become hyphens so the period fits in one file name. Upload files add
        // System.nanoTime, so each reopen in the same period gets a new name, which size-based
        // rotation in rotate depends on.
        String timeAsStr = dateStr.replaceAll("/", "-"); //No i18n
        if(isSecWriter) {
            timeAsStr = timeAsStr + "-" + System.nanoTime(); //NO i18n
        }
        Map<String, String> replaceMap = new HashMap<>();
        replaceMap.put("APP_IP", getIPAddress());
        replaceMap.put("ACCOUNT", getAccount());
        replaceMap.put("DATE", timeAsStr);
        replaceMap.put("ORG_ID", "app_" + logManager.getLogHeaderConf().getOrgId());
        return StringUtil.replace(filePattern, replaceMap);
    }

    private String getFileName() {
        // The nested layout names the file logType_IP_account plus the suffix. Flat upload files
        // get service_logType_ plus the pattern with nanoTime, plus the suffix. Other flat files
        // use the filled pattern, with _audit before the suffix for audit writers.
        if (!isFlatDirStructure) {
            return getLogType() + "_" + getIPAddress() + "_" + getAccount() + getSuffix();
        } else if (getFileWriterConf().isFileToBeUploaded()) {
            return getServiceName() + "_" + getLogType() + "_" + getFileNamePattern(true) + getSuffix();
        }

        String fileNamePattern = getFileNamePattern();
        if (level != null && level.equalsIgnoreCase("audit")) {
            return fileNamePattern + AUDIT_SUFFIX + getSuffix();
        } else {
            return fileNamePattern + getSuffix();
        }
    }
}

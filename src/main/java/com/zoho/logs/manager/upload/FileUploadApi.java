/*
 * Keeps a shared map from each pending failed-log file to the earliest time it may be uploaded,
 * and each uploadFiles pass tries every due file. loadExistingFailedLogFiles seeds the map from a
 * directory, and addFileEntry registers a file or moves its time later. For each entry,
 * validateAndUploadFile checks that the file exists, is due and is not empty, then takes service,
 * log type and org ID from the file name. uploadFile posts the file as a multipart form to the URL
 * built by getFullyQualifiedUrl, with credentials from getAuthenticationKeyValueApi. A true result
 * from either method removes the entry from the map.
 */
package com.zoho.logs.manager.upload;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.logs.common.date.DateFormat;
import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.common.util.MapUtil;
import com.zoho.logs.common.util.MultiPartUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.containers.Triplet;
import com.zoho.logs.manager.agent.AgentConf;
import com.zoho.logs.manager.agent.ServiceConfigurations;
import com.zoho.logs.manager.util.ServerIdentifier;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileUploadApi {

    private static final Logger LOGGER = Logger.getLogger(FileUploadApi.class.getName());

    /**
     * 1000 * 60 * 5 = 300000 ms, five minutes, used both as the delay for files found on disk and
     * as the quiet period for empty files.
     */
    private static final long UPLOAD_FILE_WAIT_TIME = 1000 * 60 * 5;

    /**
     * Values are epoch millis before which the file is not sent; a ConcurrentHashMap lets
     * addFileEntry put entries while uploadFiles iterates without a
     * ConcurrentModificationException.
     */
    private static final ConcurrentHashMap<File, Long> FILES_TO_BE_UPLOADED = new ConcurrentHashMap<> ();

    /**
     * The same suffixes pick files from the failure directory and are stripped from the last name
     * part by getOrgIDFromFile.
     */
    private static final String[] SUFFIXES_TO_BE_LOADED = {".json",".bin",".gz"};

    /**
     * Holds form field name, field value and API path, filled on the first call that is not an
     * ISC-signature call and reused after that.
     */
    private static Triplet<String, String, String> authenticationKeyValueApi = null;

    /**
     * To load the already existing files from the directory. These files will
     * be registered for loading to server after the default wait time
     * assuming that they were failed to load earlier.
     *
     * @param failureDir directory holding the failed log files
     */
    static void loadExistingFailedLogFiles(String failureDir) {
        LOGGER.log(Level.INFO, "Loading existing failed log files from {0}", failureDir);
        File[] filesToBeUploaded = IOUtil.filterFiles(failureDir, SUFFIXES_TO_BE_LOADED);
        // A missing or empty directory listing registers nothing.
        if (filesToBeUploaded == null || filesToBeUploaded.length == 0) {
            return;
        }
        LOGGER.log(Level.FINE, "Failed log dir contains {0} files.", filesToBeUploaded.length);
        for (File file : filesToBeUploaded) {
            long lastModifiedTime = file.lastModified();
            // A file last modified at time T becomes due at T + 300000, so files written just
            // before a restart are not sent at once.
            addFileEntry(file, lastModifiedTime + UPLOAD_FILE_WAIT_TIME);
        }

    }

    /**
     * Adds the entry to the files which are available with the time when they
     * are scheduled for running
     *
     * @param file file to be uploaded
     * @param closeTime time after which the file may be uploaded
     */
    public static void addFileEntry(File file, long closeTime) {
        // A later registered time wins: an entry due at 10:05 stays at 10:05 when re-added with
        // 10:02, while re-adding with an equal or later time replaces it.
        if (FILES_TO_BE_UPLOADED.containsKey(file) && FILES_TO_BE_UPLOADED.get(file) > closeTime) {
            return;
        }
        LOGGER.log(Level.INFO, "Added file {0} with close time {1}.", new Object[]{file.getName(), DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss.format(closeTime)});
        FILES_TO_BE_UPLOADED.put(file, closeTime);
    }

    /**
     * Try imports the files to server
     *
     * @throws Exception
     */
    public static void uploadFiles() throws Exception {
        if (FILES_TO_BE_UPLOADED.isEmpty()) {
            LOGGER.log(Level.FINE, "No failed logfiles registered by FileWriter.");
            return;
        }
        // remove() on this entry-set iterator deletes the entry from the shared map itself.
        Iterator<Map.Entry<File, Long>> iterator = FILES_TO_BE_UPLOADED.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<File, Long> fileAndTime = iterator.next();
            boolean isFileToBeRemovedFromIterator = validateAndUploadFile(fileAndTime);
            if (isFileToBeRemovedFromIterator) {
                iterator.remove();
            }
        }
    }

    private static boolean validateAndUploadFile(Map.Entry<File, Long> fileAndTime) throws Exception {

        File file = fileAndTime.getKey();
        long timeForUpload = fileAndTime.getValue();
        String fileName = file.getName();
        // A file that no longer exists is dropped from the map without any upload attempt.
        if (!fileAndTime.getKey().exists()) {
            LOGGER.log(Level.FINE, "File {0} not present, so skipping the import", file.getAbsolutePath());
            return true;
        }

        long currentTimeMillis = DateUtil.getCurrentTimeMillis();
        // Not yet due: the entry is kept and checked again on the next pass.
        if (timeForUpload > currentTimeMillis) {
            LOGGER.log(Level.FINE, "File {0} not uploaded as time for upload {1} is not yet reached", new Object[]{fileName, timeForUpload});
            return false;
        }

        // An empty file is only deleted once five minutes have passed since its last modification.
        // Its entry is dropped whether or not the delete succeeds.
        if (file.length() == 0) {             //if file size is zero
            LOGGER.log(Level.FINE, "File {0} size is zero, Checking for last modified time", fileName);
            long lastModifiedTime = file.lastModified();
            lastModifiedTime += UPLOAD_FILE_WAIT_TIME;
            if (lastModifiedTime > currentTimeMillis) {
                LOGGER.log(Level.FINE, "File {0} size is zero, but last modified time is comparable with System.currentTimeMillis,so waiting for some mins", fileName);
                return false;         //Writing may be in progress
            }
            // after waiting some min if still size is zero and not modified,then it will be deleted. assumption- old time stamp zero size.
            boolean status = file.delete();
            LOGGER.log(Level.INFO, "File {0} deleted as the size is zero even after wait time. ", new Object[]{fileName, status});
            return true;

        }

        //logic to upload files
        List<String> serviceAndLogTypeInfoFromFileName = StringUtil.UNDERSCORE_SPLITTER.splitToList(fileName);
        // The first two underscore-separated parts of the name are the service and the log type,
        // so a name with fewer than two parts throws here, and the exception ends the whole
        // uploadFiles pass.
        String service = serviceAndLogTypeInfoFromFileName.get(0);
        String logType = serviceAndLogTypeInfoFromFileName.get(1);
        // Any name containing LARGE_LOGS is flagged as a large log to the server.
        boolean isLargeLog = fileName.contains("LARGE_LOGS");
        String orgID;
        // In multi-master mode the org ID is the last name part without its suffix; otherwise the
        // org ID comes from the service configuration.
        if (ServerIdentifier.isMultiMaster()) {
            orgID = getOrgIDFromFile(serviceAndLogTypeInfoFromFileName.get(serviceAndLogTypeInfoFromFileName.size()-1));
        }
        else {
            orgID = ServiceConfigurations.getMyOrgID();
        }
        return uploadFile(service, logType, orgID, file, isLargeLog);

    }

    /**
     * For "12345.json" the split on ".json" gives ["12345"], and "12345" is returned. split takes
     * a regular expression, so the dot in each suffix matches any character.
     */
    private static String getOrgIDFromFile(String fileName){
        for(String suffix : SUFFIXES_TO_BE_LOADED){
            if (fileName.endsWith(suffix)){
                String[] orgIdAndExtention = fileName.split(suffix);
                return orgIdAndExtention[0];
            }
        }
        // When no suffix matches, null is returned and sent as appid.
        return null;//No I18N
    }
    private static boolean uploadFile(String service, String logType, String orgID, File file, boolean isLargeLog) throws Exception {

        // This call sits outside the try, so a LogException for a missing token leaves uploadFiles
        // instead of being logged here.
        Triplet<String, String, String> authenticatKeyValueApi =getAuthenticationKeyValueApi();
        String fqURL = getFullyQualifiedUrl(authenticatKeyValueApi);
        MultiPartUtil multipart = null;
        try {
            multipart = new MultiPartUtil(fqURL, Charset.defaultCharset().name());
            multipart.addFormField("service", service); //No I18N
            multipart.addFormField("logtype", logType); //No I18N
            multipart.addFormField("appid", orgID);
            multipart.addFormField("isLargeLog", isLargeLog);
            // Internal agents get a triplet with a null field name, so no authentication field is
            // sent.
            if(authenticatKeyValueApi.t1()!=null) {
                multipart.addFormField(authenticatKeyValueApi.t1(), authenticatKeyValueApi.t2());
            }
            multipart.addFilePart("file", file); //No I18N
            List<String> response = multipart.finish(); // response from server.
            LOGGER.log(Level.FINER, "Response from console - {0}", response);
            // An empty response keeps the entry so the file is tried again.
            if (response.isEmpty()) {
                LOGGER.log(Level.INFO, "No response from the server");
                return false;
            } 
            String status = response.get(0);
            // Success is an exact "SUCCESS" or a first line containing the phrase. The entry is
            // dropped even if the delete fails, leaving the file on disk and no longer tracked.
            if (status.equals("SUCCESS") || status.contains("Uploaded success fully")) {
                if (file.delete()) {
                    LOGGER.log(Level.INFO, "File imported successfully and {0} deleted successfully", file.getAbsolutePath());
                } else {
                    LOGGER.log(Level.INFO, "File imported successfully but {0} delete failed", file.getAbsolutePath());
                }
                return true;
            } else if (status.equals("FAILED")) {
                LOGGER.log(Level.WARNING, "Failed response {0} from server, thus retrying to import file {1}", new Object[]{response, file.getAbsolutePath()});
                // The entry is kept, so the file is sent again on the next pass.
                return false;
            } else {
                LOGGER.log(Level.INFO, "Error response from the server : {0}", response);
            }

        } catch (Exception e) {
            // Any failure while sending keeps the entry, so the next pass retries the file.
            LOGGER.log(Level.SEVERE, "Exception while uploading file through HTTP ", e);
            return false;
        } finally {
            // The multipart connection is closed after every attempt, whatever the outcome.
            if (multipart != null) {
                multipart.close();
            }
        }
        // Reached for any other reply: returning true drops the entry from the map although the
        // file stays on disk.
        return true;
    }

    /**
     * Limits the "Using ... for file upload" message to the first URL built.
     */
    private static boolean firstRun=true;

    private static String getFullyQualifiedUrl(Triplet<String, String, String> authenticatKeyValueApi) {
        Map<String, Object> serverIPWithPort = ServiceConfigurations.getUploadServerIPWithPort();
        String fqURL;
        if(!MapUtil.isEmpty(serverIPWithPort)){
            String serverIP=(String) serverIPWithPort.get("SERVER_IP");//No I18N
            int port=(Integer)serverIPWithPort.get("SERVER_PORT");//No I18N
            fqURL="http://"+serverIP+":"+port;//No I18N
        }
        else if(StringUtil.isEmpty(fqURL=ServiceConfigurations.getConsoleUrlWithHttpsProtoCol())) {
            LOGGER.log(Level.WARNING, "Console url not available");
            return null;
        }
        if(firstRun) {
            LOGGER.log(Level.INFO, "Using {0} for file upload", fqURL);
        }
        firstRun=false;
        fqURL = fqURL + authenticatKeyValueApi.t3();
        return fqURL;
    }

    private static Triplet<String, String, String> getAuthenticationKeyValueApi() throws Exception {
        // Once an authtoken or internal triplet is cached, later calls return it without checking
        // the ISC setting again.
        if(authenticationKeyValueApi!=null) {
            return authenticationKeyValueApi;
        }
        if(AgentConf.isISCSignatureneeded()) {
            // the signature is generated afresh for every upload, so it is not cached
            return new Triplet<>("iscsignature", SecurityUtil.sign(), "/uploadFileAgentByISC.zl");
        }
        else {
            // External agents send an authtoken field read from the global configuration.
            if (AgentConf.isExternal()) {
                Triplet<String, String, String> authTriplet = new Triplet<>("authtoken", AgentConf.globalConf.getAuthToken(), "/uploadFileAgentByAuthtoken.zl");
                // The token is checked before the triplet is cached, so a missing token throws on
                // every call.
                if (StringUtil.isEmpty(authTriplet.t2)) {
                    throw new LogException(LogException.LogErrorCodes.ERROR, "User token not configured for this external non iam agent");
                }
                authenticationKeyValueApi = authTriplet;
            } else {
                // Internal agents send no credential field; only the API path differs.
                authenticationKeyValueApi = new Triplet<> (null, null, "/uploadFileAgentInternal.zl");
            }
        }
        return authenticationKeyValueApi;
    }


}

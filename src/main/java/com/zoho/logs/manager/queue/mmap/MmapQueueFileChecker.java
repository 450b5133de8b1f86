/*
 * Command-line checker that walks a queue directory, scans each data file for its first corrupted
 * record and logs any corruption as SEVERE to checkerlogs/checkerlogs.txt under the working
 * directory. check takes a base directory and an optional entry name and calls itself for each
 * directory entry using that same two-argument form. It hands each plain file to ReadCorruptedFile
 * and inspects the JSON that comes back.
 */
package com.zoho.logs.manager.queue.mmap;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.manager.LogHeaderConf;

import java.io.File;
import java.util.Iterator;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class MmapQueueFileChecker {

    private static final Logger LOGGER = Logger.getLogger(MmapQueueFileChecker.class.getName());

    /**
     * The log file is opened in append mode, so results of repeated runs pile up in the same file;
     * the directory is made first because FileHandler needs it to exist.
     */
    public static void main(String[] args) throws Exception {
        File logfile = new File("checkerlogs");
        if (!logfile.exists() || !logfile.isDirectory()) {
            logfile.mkdir();
        }
        Handler fh = new FileHandler(logfile.getAbsolutePath() + "/checkerlogs.txt", true);
        Formatter formatter = new SimpleFormatter();
        fh.setFormatter(formatter);
        LOGGER.addHandler(fh);
        check(args);
    }

    /**
     * args[0] is the base directory and must be present; args[1], when given, names an entry
     * inside it, so one argument checks the directory itself and two check that entry.
     */
    private static void check(String[] args) throws Exception {
        String dir = args[0];
        String file = null;
        if (args.length == 2) {
            file = args[1];
        }
        File dirFile;
        if (file == null) {
            dirFile = new File(dir);
        } else {
            dirFile = new File(dir + "/" + file);
        }
        if (dirFile.isDirectory()) {
            // Skips .meta, .corrupted and .del files and the deleted folder, so only data files and
            // queue directories are visited.
            String[] files = dirFile.list((dir1, name) -> !name.endsWith(".meta") && !name.endsWith(".corrupted") && !name.endsWith(".del") && !name.equals(MMapQueueConstants.TO_DELETE_FOLDER));
            for (int i = 0; i < files.length; i++) {
                // Each child, directory or file, is checked again with the same base directory and
                // its own name as the second argument.
                File child = new File(dir + "/" + files[i]);
                if (child.isDirectory()) {
                    check(new String[] {dir, child.getName()});
                } else {
                    check(new String[] {dir, child.getName()});
                }
            }
        } else {
            ReadCorruptedFile rc = new ReadCorruptedFile();
            // Keeps up to 100 valid messages from before the corruption, passes no stream so the
            // file itself is mapped, and asks for message bodies as raw bytes.
            JSONObject object = rc.getMessages(args[0], file, 100, null, false);
            // If the file is not corrupted, the result has no NON_CORRUPTED_MESSAGES entry.
            JSONArray content = object.has("NON_CORRUPTED_MESSAGES") ? object.getJSONArray("NON_CORRUPTED_MESSAGES") : new JSONArray();
            for (int i = 0; i < content.length(); i++) {
                JSONObject keyAndMessage = content.getJSONObject(i);
                LogHeaderConf headerConf = new LogHeaderConf();
                Iterator<String> keys = keyAndMessage.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Keys have at least five "_"-separated parts, except the UDP queue's key "1".
                    String[] keyArray = key.split("_");
                    if (keyArray.length < 5) {
                        continue;
                    }
                    headerConf.setServiceName(keyArray[0]);
                    headerConf.setAppIpAddress(keyArray[1]);
                    headerConf.setAccount(keyArray[2]);
                    headerConf.setLogType(keyArray[3]);
                    headerConf.setOrgId(keyArray[4]);
                    byte[] bs = (byte[]) keyAndMessage.get(key);
                }
            }
            // A file still being written ends in zeros after its last record; that is not corruption.
            if (object.has("CORRUPTION_IN") && !object.getString("JUNK_VALUES").matches("\\x00*")) {
                LOGGER.log(Level.SEVERE, "{0} is corrupted at position {1}: {2}", new Object[] {file, object.get("CORRUPTED_POSITION"), object.get("CORRUPTION_IN")});
            }
            // Logged for every checked file, corrupted or not, after any SEVERE entry for it.
            LOGGER.log(Level.INFO, "check finished for for {0}", dirFile.getPath());
        }
    }

    private static void printerror(String value1, String value2, String uniqueKey, String dirFile) {
        if (!value1.equalsIgnoreCase(value2)) {
            LOGGER.log(Level.SEVERE, "{0} is mixed. unique key is {1}. Value in headerconf:{2} , value in proto or full message {3}", new Object[] {dirFile, uniqueKey, value1, value2});
        }
    }

}

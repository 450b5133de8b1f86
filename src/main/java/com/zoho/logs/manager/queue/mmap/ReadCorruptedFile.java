/*
 * Finds the first corrupted record in a queue data file and reports it as JSON. getMessages opens
 * the file through a read-mode PageResource, and getCorruptedPosition walks records from offset 0,
 * keeping the most recent valid ones in a fixed-size ring. sendFileContentAsJson then puts those
 * messages in reading order next to the bad offset, the reason and up to 1 MiB of raw bytes from
 * that offset.
 */
package com.zoho.logs.manager.queue.mmap;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.exception.LogManagerException.LogManagerErrorCodes;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ReadCorruptedFile {
    private static final Logger LOGGER = Logger.getLogger(ReadCorruptedFile.class.getName());
    private PageResource pageResource;

    public JSONObject getMessages(String queueDir, String fileName, int numberOfValidMessages,BufferStreamStorage stream,Boolean messageAsString) throws Exception {
        // The queue name is taken as the file-name part before the last "_", matching MetaData's
        // name_number.bin scheme.
        pageResource = new PageResource(queueDir, fileName.substring(0, fileName.lastIndexOf('_')), fileName);
        // Any failure here, including one while decoding, is rethrown as a QUEUE_NOT_PRESENT
        // LogManagerException, and finally still closes the page.
        try {
            pageResource.initForRead(0,MMapQueueConstants.PAGE_SIZE,stream);
            Object[] obj = getCorruptedPosition(numberOfValidMessages,messageAsString);
            // null means the end marker or the page end was reached without a bad record.
            if (obj == null) {
                return new JSONObject().put("Message", "File is not corrupted");
            }
            LOGGER.log(Level.INFO, " corrupted position is {0}", new Object[] {obj[0]});
            byte[] corruptedBytes = pageResource.getBytes((int) obj[0], getLength((int) obj[0]));
           return sendFileContentAsJson(obj, corruptedBytes, numberOfValidMessages);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " while reading corrupted file " + fileName, e);
            throw new LogManagerException(LogManagerErrorCodes.QUEUE_NOT_PRESENT,"requested file not found in the queue");
        } finally {
            pageResource.close();
        }
    }

    /**
     * Each valid record moves the offset on by its key and message lengths plus 8 for the two
     * length prefixes. pointer wraps to 0 once it reaches numberOfValidMessages, so with 3 slots
     * and messages m0 to m4 the slots end as m3, m4, m2 with pointer 2. A key rejected by
     * isKeyCorrupted, or a LogException, stops the scan and returns offset, reason, pointer and
     * ring.
     */
    private Object[] getCorruptedPosition(int numberOfValidMessages,Boolean isMessageAsString) throws Exception {
        Object[] nonCorruptedMessages = new Object[numberOfValidMessages];
        int tempReadFilePos = 0;
        int pointer = 0;
        while (tempReadFilePos < MMapQueueConstants.PAGE_SIZE) {
            try {
                Object[] obj = pageResource.getStringAndBytes(tempReadFilePos, null);
                if (obj == null) {
                    return null;
                }
                if (!MMapQueueUtil.isKeyCorrupted(obj)) {
                    if (pointer >= numberOfValidMessages) {
                        pointer = 0;
                    }
                    if(isMessageAsString) {
                    	nonCorruptedMessages[pointer] = new JSONObject().put((String) obj[1], new String((byte[]) obj[2]));
                    }
                    else {
                    	nonCorruptedMessages[pointer] = new JSONObject().put((String) obj[1], obj[2]); 
                    }
                    
                    pointer++;
                    tempReadFilePos = tempReadFilePos + (Integer)obj[0] + 8;
                } else {
                    return new Object[] {tempReadFilePos, "Unique Key Syntax missMatch. Unique key is " + obj[1], pointer, nonCorruptedMessages};
                }
            } catch (LogException e) {
                return new Object[] {tempReadFilePos, e.getMessage() , pointer, nonCorruptedMessages};
            }
        }
        return null;
    }

    /**
     * Takes 1 MiB unless fewer bytes remain before PAGE_SIZE, in which case it takes exactly the
     * remaining bytes.
     */
    private int getLength(int corruptedPosition) {
        int len = 1024 * 1024;
        int remainingBytes = MMapQueueConstants.PAGE_SIZE - corruptedPosition;
        if (len > remainingBytes) {
            len = MMapQueueConstants.PAGE_SIZE - corruptedPosition;
        }
        return len;
    }

    private JSONObject sendFileContentAsJson(Object[] obj, byte[] corruptedBytes, int numberOfValidMessages) {
        JSONObject returnjson = new JSONObject();
        JSONArray arrangedMessages;
        Object[] nonArrangedMessages = (Object[])obj[3];
        // Slot 0 is filled by the first valid record, so an empty slot 0 means nothing valid came
        // before the corruption and the key is left out.
        if (nonArrangedMessages[0] != null) {
            arrangedMessages = arrangeMessages((Object[])obj[3], (int)obj[2], numberOfValidMessages);
            returnjson.put("NON_CORRUPTED_MESSAGES", arrangedMessages);
        }
        returnjson.put("CORRUPTION_IN", obj[1]);
        returnjson.put("JUNK_VALUES", new String(corruptedBytes));
        returnjson.put("CORRUPTED_POSITION", obj[0]);
        return returnjson;
    }

    /**
     * An empty slot at pointer means the ring never wrapped and is already in order from slot 0;
     * otherwise reading starts at pointer, the oldest entry, so slots m3, m4, m2 with pointer 2
     * come out as m2, m3, m4.
     */
    private JSONArray arrangeMessages(Object[] nonCorruptedMessages, int pointer, int numberOfValidMessages) {
        Object[] returnarray = new Object[numberOfValidMessages];
        int startIndex = pointer;
        if (nonCorruptedMessages[startIndex % numberOfValidMessages] == null) {
            return parseToJsonArray(nonCorruptedMessages);
        }
        for (int i = 0; i < numberOfValidMessages; i++) {
            returnarray[i] = nonCorruptedMessages[startIndex % numberOfValidMessages];
            startIndex++;
        }
        return parseToJsonArray(returnarray);
    }

    /**
     * Stops at the first null, so unfilled slots at the end are dropped.
     */
    private JSONArray parseToJsonArray(Object[] obj) {
        JSONArray returnJson = new JSONArray();
        for (int i = 0; i < obj.length; i++) {
            if(obj[i] != null){
                returnJson.put(obj[i]);
            }else{
                break;
            }
        }
        return returnJson;
    }

}

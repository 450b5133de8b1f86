/*
 * Writes each record as a length-prefixed frame: a four-byte int from DataOutputStream.writeInt,
 * then the raw bytes, into the file that FileWriter opens and rotates. Records are dropped with
 * status 1 when an upload file's disk usage is over the threshold or the record is larger than 25
 * MB. Empty records write nothing.
 */
package com.zoho.logs.manager.writer;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.util.logging.LoggerUtil;
import com.zoho.logs.manager.LogManager;

import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BinaryFileWriter extends FileWriter {

    private static final Logger LOGGER = Logger.getLogger(BinaryFileWriter.class.getName());

    public BinaryFileWriter(LogManager logManager, WriterConf writerConf) throws Exception {
        super(logManager, writerConf);
    }

    /**
     * The header is left empty so binary frames are never preceded by a text header line.
     */
    @Override
    public void writeHeader(byte[] entry) {
    }

    @Override
    public int write(byte[] data) throws Exception {
        try {
            // isDiskThresholdReached is a static field of FileWriter that is refreshed on every
            // open, so this check only changes after an open or a rotation.
            if (getFileWriterConf().isFileToBeUploaded() && isDiskThresholdReached) {
                LoggerUtil.logPerMinute(LOGGER, Level.SEVERE, "Disk Usage Crossed 90%. Not Logging LM:" + logManager.getLogHeaderConf().getUniqueKey() + ", LW:" + getName(), getUniqueKey());
                return 1;
            }
            // 26214400 is 25*1024*1024. A larger record is skipped rather than written, and
            // returns 1 like the disk check.
            if(data.length > 26214400) { // 25MB, ie(25*1024*1024)
                return 1;
            }
            if(data.length > 0) {
                checkFileExists();
                getWriter().writeInt(data.length);
                getWriter().write(data);
            }
        } catch (Exception e) {
            // A deleted file becomes a FILE_NOT_FOUND LogException. Other LogExceptions, such as
            // the one from checkFileExists, are rethrown unchanged, and anything else is wrapped
            // as UNABLE_TO_WRITE_DATA.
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
        return getWriteSuccessStatus();
    }
}

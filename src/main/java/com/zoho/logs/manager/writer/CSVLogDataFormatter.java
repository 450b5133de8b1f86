/*
 * Converts record bytes to a CSV line through FormatAPI, using a header column list that is chosen
 * once at construction. Header bytes pass through unchanged. On empty input, or on any conversion
 * failure, the original bytes are returned, so a record that cannot be converted still reaches the
 * writer in its source form instead of being lost.
 */
package com.zoho.logs.manager.writer;

import com.zoho.logs.common.format.FormatAPI;
import com.zoho.logs.common.format.TimeFormatManipulator;
import com.zoho.logs.common.util.LogTypes;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.logging.LoggerUtil;
import com.zoho.logs.manager.LogHeaderConf;
import com.zoho.logs.manager.util.ServerIdentifier;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CSVLogDataFormatter implements LogDataFormatter {
    private static final Logger LOGGER = Logger.getLogger(CSVLogDataFormatter.class.getName());
    private String                         logTypeName;
    private FormatAPI.FORMAT               format;
    private List<String>                   headerList;
    /**
     * Static, so one manipulator is shared by every formatter instance.
     */
    private static final TimeFormatManipulator MANIPULATOR = new TimeFormatManipulator();

    public CSVLogDataFormatter(LogWriter logWriter) {
        LOGGER.log(Level.INFO, "CSVLogDataFormatter constructor called with LogWriter {0}", logWriter);
        LogHeaderConf headerConf = logWriter.getLogManager().getLogHeaderConf();
        logTypeName = headerConf.getLogType();
        format = headerConf.getLogFormat();
        //For multi master or when no header is configured, use the log type's header list
        if (ServerIdentifier.isMultiMaster() || StringUtil.isEmpty(headerConf.getHeader())) {
            headerList = LogTypes.getHeaderList(logTypeName);
        } else {
            headerList = Arrays.asList(headerConf.getHeader().split(" "));
        }
    }

    @Override
    public byte[] formatHeader(byte[] logData) {
        return logData;
    }

    @Override
    public byte[] formatData(byte[] logData) {
        LOGGER.log(Level.FINER, "ProtoLogData (Object)to be converted into CSV is {0}", logData);
        try {
            if (logData.length == 0) {
                return logData;
            }
            // The result is cast to String and encoded with the platform default charset through
            // getBytes().
            return ((String) FormatAPI.getDataFromJSON(logData, FormatAPI.FORMAT.CSV, headerList, MANIPULATOR, logTypeName)).getBytes();
        } catch (Exception e) {
            // The failure is logged but not rethrown, so callers cannot tell a converted record
            // from a passed-through one.
            LOGGER.log(Level.SEVERE, "Unable to format data from proto to csv.{0}", new LoggerUtil.StringByteArrayWrapper(logData));
            return logData;
        }
    }
    
}

/*
 * A java.util.logging formatter that writes each record as one row of double-quoted values
 * separated by spaces, in the same order as the header columns. The request ID comes from the
 * client thread-local. All rows are built in one shared StringBuilder, which is why format is
 * synchronized.
 */
package com.zoho.logs.logclient;

import com.zoho.logs.common.date.DateFormat;
import com.zoho.logs.shaded.com.google.common.base.Throwables;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * This class is Formatter for logs of logserver.
 */
public class LogServerFormatter extends Formatter {
    
    private final StringBuilder sb = new StringBuilder();
    private static final String HEADER = "TIMESTAMP REQ_ID THREAD_ID CLASS_NAME METHOD_NAME LEVEL MESSAGE THROWABLE\n";
    @Override
    public String getHead(Handler h) {
        return HEADER;
    }

    @Override
    public synchronized String format(LogRecord record) {
        // Append order must match the HEADER columns one for one.
        append(DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS.format(record.getMillis()));
        append(LogClientThreadLocal.getRequestID());
        append(record.getThreadID());
        append(record.getSourceClassName());
        append(record.getSourceMethodName());
        append(record.getLevel());
        append(formatMessage(record));
        if (record.getThrown() != null) {
            String throwable = Throwables.getStackTraceAsString(record.getThrown());
            append(throwable);
        } else {
            // An empty pair of quotes keeps the THROWABLE column present when there is no
            // exception.
            append(null);
        }
        return finalizeAppend();
    }
    
    private void append(Object value) {
        sb.append("\"");
        if (value != null) { sb.append(value); }
        sb.append("\" ");
    }
    
    /**
     * Ends the row with a space and two newlines, then empties the builder so that the next record
     * starts fresh.
     */
    private String finalizeAppend() {
        sb.append(" ");
        sb.append('\n');
        sb.append('\n');
        String formattedMsg = sb.toString();
        sb.setLength(0);
        return formattedMsg;
    }
}

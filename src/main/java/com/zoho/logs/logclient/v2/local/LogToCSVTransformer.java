/*
 * Builds one CSV line per log map. The columns are the space-separated field names given at
 * construction, in order, followed, if enabled, by key=value cells for any other keys in the map.
 * Each cell goes through FormatUtil, so missing values appear as "-".
 */
package com.zoho.logs.logclient.v2.local;

import com.zoho.logs.common.format.CSVWriterLite;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.shaded.com.google.common.collect.ImmutableSet;

import java.util.Iterator;
import java.util.Set;

public class LogToCSVTransformer {
    private final Set<String> fieldsToLog;
    private final boolean logExtraFields;

    private final CSVWriterLite csvWriter = new CSVWriterLite();

    public LogToCSVTransformer(final String fieldsToLog, final boolean logExtraFields) {
        final Iterator<String> fieldsToLogItr = StringUtil.SPACE_SPLITTER.trimResults().split(fieldsToLog).iterator();
        // ImmutableSet keeps the header's order and drops repeated names, so a field named twice
        // gets one column.
        this.fieldsToLog = ImmutableSet.copyOf(fieldsToLogItr);
        this.logExtraFields = logExtraFields;
    }

    public String transform(final ZLMap log) {
        for (final String fieldToLog : fieldsToLog) {
            csvWriter.write(FormatUtil.formatFieldForCSV(fieldToLog, log));
        }
        // E.g. header "a b" with log {a=1, c=2} gives cells "1", "-", "c=2".
        if (logExtraFields) {
            for (final String keys : log.keys()) {
                if (!fieldsToLog.contains(keys)) {
                    csvWriter.write(keys + '=' + FormatUtil.formatFieldForCSV(keys, log));
                }
            }
        }
        return csvWriter.endRecord();
    }
}

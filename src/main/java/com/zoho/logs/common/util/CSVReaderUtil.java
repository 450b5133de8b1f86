/*
 * Creates csvreader CsvReader instances over UTF-8 input, with doubled-quote escaping and the
 * library's safety switch turned off. It also offers helpers that read the header row and turn the
 * current raw record into JSON through FormatAPI.
 */
package com.zoho.logs.common.util;

import com.csvreader.CsvReader;
import com.zoho.logs.common.format.FormatAPI;
import com.zoho.logs.common.jsonorg.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class CSVReaderUtil {

    public static CsvReader getCSVReader(InputStream is) throws Exception {
        return getCSVReader(is, ",");
    }

    /**
     * getCSVReader(is) arrives here with ",". A null delimiter falls back to that comma, and only
     * the first character of the string is used.
     */
    private static CsvReader getCSVReader(InputStream is, String colDelimit) throws Exception {
        if(colDelimit == null) {
            return getCSVReader(is);
        }
        return getCSVReader(is, colDelimit.charAt(0));
    }

    public static CsvReader getCSVReader(InputStream is, char colDelimit) throws Exception {
        return getCSVReader(is, colDelimit, true);
    }

    /**
     * Doubled escaping means a quote inside a quoted field is written as two quotes. Passing false
     * for isFinalizeMethodNeeded picks ExtendedCSVReader instead of the plain CsvReader.
     */
    public static CsvReader getCSVReader(InputStream is, char colDelimit, boolean isFinalizeMethodNeeded) {
        CsvReader cr;
        if(isFinalizeMethodNeeded){
            cr = new CsvReader(is, colDelimit, StandardCharsets.UTF_8);
        }else{
            cr = new ExtendedCSVReader(is, colDelimit, StandardCharsets.UTF_8);
        }
        cr.setEscapeMode(CsvReader.ESCAPE_MODE_DOUBLED);
        cr.setSafetySwitch(false);

        return cr;
    }

    public static CsvReader getCSVReader(String rawRecord, char colDelimiter) throws Exception{
        byte[] entry = rawRecord.getBytes(StandardCharsets.UTF_8);
        ByteArrayInputStream bais = new ByteArrayInputStream(entry);
        return getCSVReader(bais, colDelimiter);
    }

    /**
     * Uses the reader's current raw record, so readRecord must have succeeded before this call.
     */
    public static JSONObject buildJSONForCSVReader(CsvReader cr, List<String> headerList, String logTypeName) throws Exception{
        JSONObject json =FormatAPI.getDataFromCSV(cr.getRawRecord(),headerList,cr.getDelimiter(), false,logTypeName);
        return json;
    }

    /**
     * Consumes the first record as headers, so call it before reading data rows; the returned list
     * is fixed-size.
     */
    public static List<String> getHeadersAsList(CsvReader cr)throws Exception {
        cr.readHeaders();
        return Arrays.asList(cr.getHeaders());
    }

}

/*
 * Holds a log stream's header as a JSONObject and offers typed getters and setters over its keys
 * such as servicename, logtype, appip, account, orgid, header, messageformat and several flags.
 * The package-private constructor validates incoming headers against regex patterns and a host-IP
 * check, throwing LogManagerException on failure. getUniqueKey derives and caches an identity
 * string from those fields. getFirstLogRecord and getFileHeaderByte turn the header into UTF-8
 * bytes. serviceId, logtypeId and source are plain fields kept outside the JSON.
 */
package com.zoho.logs.manager;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.format.FormatAPI;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.LogTypes;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.manager.util.ServerIdentifier;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Configuration class for header
 */
public class LogHeaderConf {

    /**
     * Computed once by getUniqueKey; later setter calls on the JSON do not change it unless
     * setUniqueKey replaces it.
     */
    private String uniqueKey = null;

    /**
     * Cached once; it is not refreshed by setUniqueKey after the first getUniqueKeyAsBytes call.
     */
    private byte[] uniqueKeyAsByte = null;

    private JSONObject headerJson;

    private Long serviceId = 0L;

    private Long logtypeId = 0L;

    private String source;



    private static final Logger LOGGER = Logger.getLogger(LogHeaderConf.class.getName());

    /**
     * Lists the keys checkJSONValid requires, each with a pattern its string form must fully
     * match. Every entry must pass, so iteration order does not affect the outcome.
     */
    private static final Map<String, Pattern> HEADER_REGEXMAP = new HashMap<String, Pattern>() {{
        put("servicename", LogManagerConstants.SERVICE_NAME_REGEX);
        put("logtype", LogTypes.LOGTYPE_NAME_PATTERN);
        put("account", LogManagerConstants.ACCOUNT_REGEX);
    }};

    public LogHeaderConf(JSONObject headerJson) throws Exception{
        // A serialize-and-reparse copy, so later setters never touch the caller's JSON; no
        // validation is done here.
        this.headerJson = new JSONObject(headerJson.toString());
    }

    LogHeaderConf(JSONObject headerJson, String ipAddress) throws LogException {
        // Keeps the caller's object itself rather than a copy, then rejects headers that fail
        // checkJSONValid.
        this.headerJson = headerJson;
        if(!checkJSONValid()) {
            LOGGER.log(Level.SEVERE, "Invalid header {0} received from app server {1}", new Object[]{headerJson, ipAddress});
            throw new LogManagerException(LogManagerException.LogManagerErrorCodes.INVALID_HEADER_RECEIVED, "Invalid header received from app server "+ ipAddress);
        }
    }

    public LogHeaderConf() {
        headerJson = new JSONObject();
    }

    public void setServiceName(String serviceName) {
        headerJson.put("servicename", serviceName);
    }


    public void setLogType(String logType) {
        headerJson.put("logtype", logType);
    }

    public void setAppIpAddress(String appIpAddress) { headerJson.put("appip", appIpAddress); }

    public void setAccount(String account) {
        headerJson.put("account", account);
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }


    public void setQueueNeeded(Boolean isQueueNeeded) {
        this.headerJson.put("isQueueNeeded",isQueueNeeded);
    }

    /**
     * Normalises legacy column names, so "URI TIMESTAMP PARAM" becomes "REQUEST_URI TIME_STAMP
     * PARAMS". Each replace runs only when the new name is absent, otherwise "REQUEST_URI" would
     * grow into "REQUEST_REQUEST_URI". Quotes are then stripped and the result trimmed.
     */
    public void setHeader(String header) {
        if (header == null) {
            // A null header is stored as an empty string.
            header = "";
        }
        if (!header.contains("REQUEST_URI")) {
            header = header.replace("URI", "REQUEST_URI");
        }
        if (!header.contains("TIME_STAMP")) {
            header = header.replace("TIMESTAMP", "TIME_STAMP");
        }
        if (!header.contains("PARAMS")) {
            header = header.replace("PARAM", "PARAMS");
        }
        if (!header.contains("REFERER")) {
            header = header.replace("REFERRER", "REFERER");
        }
        if (header.contains("\"")) {
            header = header.replaceAll("\"", "");
        }
        header = header.trim();
        headerJson.put("header", header);
    }

    public void setOrgId(String orgId){
        headerJson.put("orgid", orgId);
    }

    public String getUniqueKey() {
        if (uniqueKey == null) {
            // Four shapes exist, depending on whether orgid and a log format are present, with
            // orgid and then the format's display name appended after service, app IP, account and
            // log type. Without a messageformat key getLogFormat returns PLAIN, so the null-format
            // branches apply only when FORMAT.getFormat yields null for a stored name.
            String orgID = getOrgId();
            FormatAPI.FORMAT logFormat = getLogFormat();
            if(orgID== null && logFormat == null) {
                uniqueKey = StringUtil.combineStrings("_", getServiceName(), getAppIpAddress(), getAccount(),getLogType());
            }
            else if(orgID!= null && logFormat == null) {
                uniqueKey = StringUtil.combineStrings("_", getServiceName(), getAppIpAddress(), getAccount(),getLogType(),orgID);
            }
            else if(orgID== null && logFormat != null) {
                uniqueKey = StringUtil.combineStrings("_", getServiceName(), getAppIpAddress(), getAccount(), getLogType(),logFormat.getDisplayName());
            }
            else if(orgID!= null && logFormat != null) {
                uniqueKey = StringUtil.combineStrings("_", getServiceName(), getAppIpAddress(), getAccount(),getLogType(),orgID,logFormat.getDisplayName());
            }
        }
        return uniqueKey;
    }

    public byte[] getUniqueKeyAsBytes() {
        if (uniqueKeyAsByte == null) {
            // Uses the platform default charset, unlike the UTF-8 used by the header byte methods.
            uniqueKeyAsByte = getUniqueKey().getBytes();
        }
        return uniqueKeyAsByte;
    }

    public byte[] getFileHeaderByte() throws Exception {
        // The header text is upper-cased before UTF-8 encoding, and an empty header gives an empty
        // array.
        return getHeader().toUpperCase().getBytes(StandardCharsets.UTF_8.name());
    }

    public byte[] getFirstLogRecord() throws Exception {
        // Works on a copy, so forcing JSON format and dropping isproto in multi-master mode never
        // alters the stored header.
        JSONObject tempJson = new JSONObject(headerJson.toString());
        if(ServerIdentifier.isMultiMaster()) {
            if(getLogType().equalsIgnoreCase("access") || getLogType().equalsIgnoreCase("application") || getLogType().equalsIgnoreCase("accessdetails")) {
                tempJson.put("messageformat", FormatAPI.FORMAT.JSON.getDisplayName());
            }
            tempJson.remove("isproto");
        }
        String headerJsonString = tempJson.toString();
        LOGGER.log(Level.INFO, "JsonHeader :{0},", headerJsonString);
        byte[] firstByte = headerJsonString.getBytes(StandardCharsets.UTF_8.name());
        return firstByte;
    }

    @Override
    public String toString() {
        return "LogHeaderConf [orgID=" + getOrgId() + " serviceName=" + getServiceName() + ", logType=" + getLogType() + ", appIpAddress="
            + getAppIpAddress() + ", account=" + getAccount() + ", compressed= " + isCompressed() + ", header=" + getHeader() + "]";
    }

    /**
     * Returns null when orgid is absent, which getUniqueKey relies on to choose the key shape;
     * getOrgID below returns "0" instead.
     */
    public String getOrgId() {
        if (headerJson.has("orgid")){
            return headerJson.getString("orgid");
        }
        return null;
    }


    public String getOrgID() {
        if (headerJson.has("orgid")){
            return headerJson.getString("orgid");
        }
        return "0";
    }


    public Boolean isQueueNeeded() {
        if (headerJson.has("isQueueNeeded")) {
            // The stored value is cast to Boolean, so a non-Boolean value throws
            // ClassCastException; a missing key means true.
            return (Boolean) headerJson.get("isQueueNeeded");
        }
        return true;
    }

    public String getServiceName() {
        return headerJson.optString("servicename");
    }


    public String getLogType() {
        return headerJson.optString("logtype");
    }


    public String getAppIpAddress() {
        return headerJson.optString("appip");
    }

    public int getMultiplexVersion() {
        return headerJson.optInt("mxversion");
    }

    public String getAccount() {
        return headerJson.optString("account");
    }

    public String getHeader() {
        return headerJson.optString("header");
    }

    /**
     * Only the exact, case-sensitive log type "multiplex" counts.
     */
    public Boolean isMultiplexed(){ return getLogType().equals("multiplex"); }

    boolean checkJSONValid() {
        Iterator<Map.Entry<String, Pattern>> iterator = HEADER_REGEXMAP.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String, Pattern> entry = iterator.next();
            // The first missing or non-matching field is logged and makes the header invalid.
            if(!headerJson.has(entry.getKey()) || !isMatches(headerJson.get(entry.getKey()),entry.getValue())){
                LOGGER.log(Level.SEVERE, "Header {0} does not contain {1} field or is not matching the mattern{2}", new Object[]{headerJson,entry.getKey(),entry.getValue()});
                return false;
            }
        }
        boolean validJson = false;
        // Beyond the patterns, appip must exist and pass LogManagerUtil.isHostIp for the header to
        // be accepted.
        if(headerJson.has("appip") && LogManagerUtil.isHostIp(headerJson.get("appip").toString())){
            validJson = true;
        }
        return validJson;
    }

    private static boolean isMatches(Object value, Pattern pattern) {
        // String.matches needs the whole value to match, and it recompiles from pattern(), so
        // flags set on the original Pattern are not applied.
        return value.toString().matches(pattern.pattern());
    }

    public String getAuthtoken() {
        // Unlike the opt-based getters, getString is used here, so no default is supplied for a
        // missing authtoken.
        return headerJson.getString("authtoken");
    }

    public void setAuthtoken(String authtoken) {
        headerJson.put("authtoken",authtoken);
    }

    public boolean isCompressed() {
        if (headerJson.has("iscompressed")) {
            // A missing key means not compressed, and a non-Boolean value fails the cast.
            return (Boolean) headerJson.get("iscompressed");
        }
        return false;
    }

    public void setCompressed(boolean compressed) {
        headerJson.put("iscompressed", compressed);
    }

    public JSONObject getHeaderJson() {
        return headerJson;
    }

    public void setLogFormat(FormatAPI.FORMAT format){
        headerJson.put("messageformat", format.getDisplayName());
    }


    private boolean hasMessageFormat() {
        // Both spellings are accepted, and getLogFormat prefers the lowercase key when both exist.
        return headerJson.has("messageformat") || headerJson.has("messageFormat");
    }

    public FormatAPI.FORMAT getLogFormat(){
        if(hasMessageFormat()){
            if(headerJson.has("messageformat")){
                return FormatAPI.FORMAT.getFormat(headerJson.getString("messageformat"));
            }
            else{
                return FormatAPI.FORMAT.getFormat(headerJson.getString("messageFormat"));
            }
        }

        // PLAIN is the default when neither key is set.
        return FormatAPI.FORMAT.PLAIN;
    }

    /**
     * Defaults to 0 and is not part of headerJson, so it never appears in getFirstLogRecord's
     * output.
     */
    public Long getServiceId() {
        return serviceId;
    }

    public void setServiceId(Long serviceId) {
        this.serviceId = serviceId;
    }

    public Long getLogtypeId() {
        return logtypeId;
    }

    public void setLogtypeId(Long logtypeId) {
        this.logtypeId = logtypeId;
    }

    /**
     * Like the ids, source lives outside headerJson and is left out of the unique key and
     * serialized header.
     */
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}

/*
 * Builds the throttling parameters that the agent attaches to its server requests, and posts
 * throttling history for a log type. appendStartTimeParamIfNeeded adds the JVM start time while
 * the shared isFirstRequest flag is set. That flag is cleared only when
 * updateFirstRequestIfSuccess sees a successful response, so startTime rides on each request until
 * one succeeds. appendLogRatesIfNeeded reads the per-minute rates of the "application" and
 * "javaapplication" throttlers into one JSON array parameter. updateThrottlingHistory packs the
 * engagement state, rates, threshold and throttled lines into a POST URL and schedules it with no
 * delay.
 */
package com.zoho.logs.logclient.v2.throttling;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.http.ConnectionUtil;
import com.zoho.logs.logclient.v2.AgentConnectionUtil;
import com.zoho.logs.logclient.v2.AgentScheduleManager;
import com.zoho.logs.logclient.v2.RetryScheduler;
import com.zoho.logs.logclient.v2.Util;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.shaded.org.apache.http.HttpResponse;
import com.zoho.logs.shaded.org.apache.http.client.methods.HttpPost;
import com.zoho.logs.shaded.org.apache.http.client.utils.URIBuilder;

import java.lang.management.ManagementFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThrottlingManager {

    private static final Logger LOGGER = Logger.getLogger(ThrottlingManager.class.getName());

    public static final int UPDATE_INCOMING_RATE_IN_MIN=5;

    /**
     * Epoch milliseconds at which the JVM started, read once when the class loads.
     */
    private static final long JVM_START_TIME =  ManagementFactory.getRuntimeMXBean().getStartTime();

    /**
     * Only ever moves from true to false, in updateFirstRequestIfSuccess.
     */
    private static boolean isFirstRequest = true;

    /**
     * Query parameter names; the constants are private, so only ThrottlingManager can use them.
     */
    public static class Params {
        private static final String WAR_NAME = "warName";
        private static final String IP = "ip";
        private static final String ACCOUNT = "account";
        private static final String GENERATED_MESSAGE_RATE = "generatedMessageRate";
        private static final String THROTTLINGLINES = "throttlinglines";
        private static final String RATE = "rate";
        private static final String THRESHOLD = "threshold";
        private static final String IS_ENGAGED = "isEngaged";
        private static final String SERVICE_NAME = "ServiceName";
        private static final String APPID = "appid";
        private static final String LOGTYPE = "logtype";
        private static final String LOGRATES = "logRates";
    }

    private static final String START_TIME = "startTime";

    static void appendStartTimeParamIfNeeded(URIBuilder builder) {
        if(isFirstRequest) {
            builder.addParameter(START_TIME, String.valueOf(JVM_START_TIME));
        }
    }

    /**
     * With neither throttler registered, the builder is left untouched and false is returned.
     * Otherwise the logRates parameter is added and true is returned. Example: with only
     * "application" registered, the parameter holds a one-element array like
     * [{"logtype":"application","rate":r}], where r is that throttler's rate per minute.
     */
    public static boolean appendLogRatesIfNeeded(URIBuilder builder) {
        JSONArray messageRate = new JSONArray();
        EWMALogThrottler throttler = EWMALogThrottler.getThrottler("application");
        EWMALogThrottler javaAppLogthrottler = EWMALogThrottler.getThrottler("javaapplication");

        if (throttler != null || javaAppLogthrottler != null) {
            getSpecificLogRate(throttler, "application", messageRate);
            getSpecificLogRate(javaAppLogthrottler, "javaapplication", messageRate);
            builder.addParameter(Params.LOGRATES, messageRate.toString());
            return true;
        }
        return false;
    }

    /**
     * A null throttler adds no entry, so the array holds one object per registered throttler.
     */
    protected static void getSpecificLogRate (EWMALogThrottler throttler, String logType, JSONArray logRates) {
        if (throttler != null) {
            JSONObject json = new JSONObject();
            json.put(Params.LOGTYPE, logType);
            json.put(Params.RATE, throttler.rate(TimeUnit.MINUTES));
            logRates.put(json);
        }
    }


    /**
     * Every value goes into the URL query rather than a request body, including the throttled
     * lines serialized as a JSON array string. Any exception while building or scheduling is
     * logged and swallowed, so callers never see a failure.
     */
    public static void updateThrottlingHistory(JSONArray jsonArray, String ip, String account, String logtype, boolean isEngaged, double sentMaxRate, double generatedMaxRate){ 

        try
        {
            long threshold = AgentConfigManager.getThresholdForThrottling(logtype);
            URIBuilder builder = new URIBuilder();
            builder.addParameter(Params.APPID, String.valueOf(AgentConfigManager.getAgentDynamicConfig().orgID));
            builder.addParameter(Params.SERVICE_NAME, AgentConfigManager.AGENT_CONFIG.getString("service.name")).addParameter(Params.LOGTYPE,logtype);
            if(StringUtil.isNotEmpty(Util.getWarName())) {
                builder.addParameter(Params.WAR_NAME, Util.getWarName());
            }
            builder.addParameter(Params.IP,ip).addParameter(Params.ACCOUNT, account);
            builder.addParameter(Params.IS_ENGAGED,String.valueOf(isEngaged)).addParameter(Params.RATE, String.valueOf(sentMaxRate)).addParameter(Params.GENERATED_MESSAGE_RATE, String.valueOf(generatedMaxRate));

            builder.addParameter(Params.THRESHOLD, String.valueOf(threshold)).addParameter(Params.THROTTLINGLINES, jsonArray.toString());
            // Domain and path are filled in only after all parameters are added; the full URL
            // string is taken afterwards.
            AgentConnectionUtil.UrlType.UPDATE_THROTTLING_HISTORY.fillDomainAndPath(builder);
            String url = builder.toString();

            HttpPost httpPost = new HttpPost(url);
            AgentScheduleManager.schedule(new RetryScheduler(httpPost), 0L,TimeUnit.SECONDS);
        }
        catch (Exception ex){
            LOGGER.log(Level.SEVERE,"Exception in getting response ", ex);
        }

    }

    /**
     * Failures leave the flag set, so the next request carries startTime again.
     */
    public static void updateFirstRequestIfSuccess(HttpResponse response) {
        if(ConnectionUtil.isSuccess(response)) {
            ThrottlingManager.isFirstRequest = false;
        }
    }

}

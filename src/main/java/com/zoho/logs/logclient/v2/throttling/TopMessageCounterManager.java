/*
 * Samples how often each logging call site, keyed by class, method and line number, emits messages
 * for a log type, and reports the busiest sites. For each log type it keeps an on/off flag in
 * isCountEnabledMap and a loading cache in logMessagecache that maps each call-site key to a
 * counter plus message text. isCountEnabled and getLogsCache expose these two maps. processRequest
 * turns counting on, waits out the sample window, turns counting off, ranks the counts with
 * getTopMessages and clears the cache, all under one lock so samples never overlap.
 * sendTopMessagesToServer posts such a result as a form to a console server.
 */
package com.zoho.logs.logclient.v2.throttling;

import com.zoho.logs.common.cache.CacheManager;
import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.containers.MutableTuple;
import com.zoho.logs.logclient.containers.IPAddressAndPort;
import com.zoho.logs.logclient.v2.AgentConnectionUtil;
import com.zoho.logs.logclient.v2.AgentScheduleManager;
import com.zoho.logs.logclient.v2.RetryScheduler;
import com.zoho.logs.logclient.v2.Util;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.shaded.com.codahale.metrics.Counter;
import com.zoho.logs.shaded.com.google.common.cache.CacheLoader;
import com.zoho.logs.shaded.com.google.common.cache.LoadingCache;
import com.zoho.logs.shaded.org.apache.http.NameValuePair;
import com.zoho.logs.shaded.org.apache.http.client.entity.UrlEncodedFormEntity;
import com.zoho.logs.shaded.org.apache.http.client.methods.HttpPost;
import com.zoho.logs.shaded.org.apache.http.message.BasicNameValuePair;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TopMessageCounterManager {

    /**
     * Form field names for sendTopMessagesToServer; they are private, so only this class can use
     * them.
     */
    public static class UrlParams {
        private static final String LOG_TYPE = "logType";
        private static final String SERVICE_NAME = "serviceName";
        private static final String APPID = "appid";
        private static final String TOP_RATE_MESSAGES = "topRateMessages";
        private static final String REQ_ID = "reqId";
        private static final String WAR_NAME = "warName";
    }

    public static class MessageAttr {
        private static final String CLASS_NAME = "CLASS_NAME";
        private static final String COUNT = "COUNT";
        private static final String MESSAGE = "MESSAGE";
        private static final String METHOD = "METHOD";
        private static final String IS_THROTTLED = "IS_THROTTLED";
        private static final String LINE_NO = "LINE_NO";
    }

    /**
     * Keys of the object that processRequest returns: MESSAGES holds the ranked array and
     * TIME_RANGE holds the sample start and end times.
     */
    private static class TopMesagesResponseAtr {
        private static final String TIME_RANGE = "TIME_RANGE";
        private static final String MESSAGES = "MESSAGES";
        private static final String SAMPLE_END_TIME = "SAMPLE_END_TIME";
        private static final String SAMPLE_START_TIME = "SAMPLE_START_TIME";
    }

    private static final Logger LOGGER = Logger.getLogger(TopMessageCounterManager.class.getName());
    /**
     * A missing entry means counting was never enabled for that log type. A false entry means a
     * sample finished or was interrupted.
     */
    protected static Map<String, Boolean> isCountEnabledMap = new ConcurrentHashMap<>();
    /**
     * Created once per log type and reused by every later sample; processRequest empties it after
     * each one.
     */
    protected static Map<String, LoadingCache<ClassMethodNamesLineNo, MutableTuple<Counter, String>>> logMessagecache = new ConcurrentHashMap<>();

    /**
     * Serializes processRequest across all log types, so a second sample waits for the first one's
     * sleep to end.
     */
    private static final Object LOCK = new Object();

    /**
     * Treats an absent entry as false.
     */
    public static boolean isCountEnabled(String logType) {
        if (isCountEnabledMap.get(logType) == null) {
            return false;
        }
        return isCountEnabledMap.get(logType);
    }

    /**
     * The first call for a log type creates its cache. Later calls only set the flag back to true
     * and keep the existing cache. processRequest calls this while holding LOCK.
     */
    public static void enableCountIfNotEnabled(String logType) {
        if (!isCountEnabledMap.containsKey(logType)) {
            isCountEnabledMap.put(logType, true);
            LoadingCache<ClassMethodNamesLineNo, MutableTuple<Counter, String>> classNameLinenoVsCounter = CacheManager.createCache(CacheManager.formName(Counter.class, "classNameLineNoVsThrottler"), 20000L, 100,
                    new CacheLoader<ClassMethodNamesLineNo, MutableTuple<Counter, String>>() {
                        @Override
                        public MutableTuple<Counter, String> load(ClassMethodNamesLineNo classNameLineNo) {
                            Counter logCounter = new Counter();
                            MutableTuple<Counter, String> tuple = new MutableTuple<>(logCounter, null);
                            return tuple;
                        }
                    });
            logMessagecache.put(logType, classNameLinenoVsCounter);
        } else {
            isCountEnabledMap.put(logType, true);
        }
    }

    public static JSONObject processRequest(String logType, Integer sampleTimeInSec, Integer noOfMessages) throws Exception {
        JSONObject result = new JSONObject();
        synchronized (LOCK) {
            enableCountIfNotEnabled(logType);
            JSONObject timerangeJson = new JSONObject();
            timerangeJson.put(TopMesagesResponseAtr.SAMPLE_START_TIME, DateUtil.getCurrentTimeMillis());

            // Let messages be counted for the sample duration
            try {
                // The window is converted from seconds to milliseconds with int arithmetic, e.g.
                // 30 becomes 30000. A null or negative value makes this line throw inside the try;
                // the exception is logged below and the sample ends at once.
                Thread.sleep(sampleTimeInSec * 1000);
            } catch (InterruptedException ie) {
                // Restores the interrupt status, stops counting and discards the partial counts
                // before rethrowing, so the next sample starts from an empty cache.
                Thread.currentThread().interrupt();
                isCountEnabledMap.put(logType, false);
                logMessagecache.get(logType).invalidateAll();
                throw ie;
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Exception in counting logs", ex);
            }

            timerangeJson.put(TopMesagesResponseAtr.SAMPLE_END_TIME, DateUtil.getCurrentTimeMillis());
            // Counting is switched off before ranking so the counts being compared stop growing.
            isCountEnabledMap.put(logType, false);
            JSONArray json = getTopMessages(logType, noOfMessages);
            result.put(TopMesagesResponseAtr.MESSAGES, json);
            result.put(TopMesagesResponseAtr.TIME_RANGE, timerangeJson);
            // The cache stays registered for reuse; only its entries are dropped, so each sample
            // is independent.
            logMessagecache.get(logType).invalidateAll();
        }
        return result;
    }

    /**
     * Ranks by repeated maximum search. Each pass scans every key for the strictly largest count
     * above zero, reports it, then invalidates it so the next pass finds the runner-up. On a tie,
     * the key met first in iteration order wins. Example: counts A=5, B=9, C=0 with noOfMessages 3
     * yield B, then A; the third pass finds no count above zero and stops with two entries.
     */
    private static JSONArray getTopMessages(String logType, Integer noOfMessages) throws Exception {
        JSONArray responseArray = new JSONArray();
        int messageCount = 0;

        LoadingCache<ClassMethodNamesLineNo, MutableTuple<Counter, String>> logMessagesCountcache = logMessagecache.get(logType);
        // If every remaining count is 0, maxCountKey stays null and nothing is removed, so this
        // loop stops.
        while (messageCount < noOfMessages && logMessagesCountcache.size() > 0) {
            ClassMethodNamesLineNo maxCountKey = null;
            long maxCount = 0;
            for (ClassMethodNamesLineNo serviceClassNameLineNokey : logMessagesCountcache.asMap().keySet()) {
                if (maxCount < logMessagesCountcache.get(serviceClassNameLineNokey).getT1().getCount()) {
                    maxCount = logMessagesCountcache.get(serviceClassNameLineNokey).getT1().getCount();
                    maxCountKey = serviceClassNameLineNokey;
                }
            }

            if (maxCountKey != null) {
                JSONObject logMessage = new JSONObject();
                logMessage.put(MessageAttr.CLASS_NAME, maxCountKey.getClassName());
                logMessage.put(MessageAttr.LINE_NO, maxCountKey.getLineNo());
                logMessage.put(MessageAttr.METHOD, maxCountKey.getMethodName());
                logMessage.put(MessageAttr.MESSAGE, logMessagesCountcache.get(maxCountKey).getT2());
                logMessage.put(MessageAttr.COUNT, logMessagesCountcache.get(maxCountKey).getT1().getCount());

                // IS_THROTTLED is added only when true: the log type's sent throttler must exist,
                // be initialized and hold this call site in its dropMap. Otherwise the key is
                // absent rather than false.
                if (EWMASentThrottler.getSentThrottler(logType) != null && EWMASentThrottler.getSentThrottler(logType).isThrottlerInitialized && EWMASentThrottler.getSentThrottler(logType).dropMap.containsKey(maxCountKey)) {
                    logMessage.put(MessageAttr.IS_THROTTLED, true);
                }
                responseArray.put(logMessage);
                messageCount++;

                logMessagesCountcache.invalidate(maxCountKey);
            } else {
                break;
            }
        }
        return responseArray;
    }

    /**
     * Returns null for a log type whose counting was never enabled.
     */
    public static LoadingCache<ClassMethodNamesLineNo, MutableTuple<Counter, String>> getLogsCache(String logType) {
        return logMessagecache.getOrDefault(logType, null);
    }

    /**
     * The body is form-encoded in UTF-8, and warName is included only when non-empty. The post is
     * scheduled with zero delay. Any exception while building it is logged rather than thrown.
     */
    public static void sendTopMessagesToServer(IPAddressAndPort consoleServer, String reqId, String logType, JSONObject topRateMsgResp) {
        try {
            HttpPost post;
            post = new HttpPost(AgentConnectionUtil.UrlType.UPDATE_TOP_RATE_MESSAGES.getUrl(consoleServer));
            String service = AgentConfigManager.AGENT_CONFIG.getString("service.name");
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair(UrlParams.APPID, String.valueOf(AgentConfigManager.getAgentDynamicConfig().orgID)));
            params.add(new BasicNameValuePair(UrlParams.SERVICE_NAME, service));
            params.add(new BasicNameValuePair(UrlParams.LOG_TYPE, logType));
            params.add(new BasicNameValuePair(UrlParams.TOP_RATE_MESSAGES, topRateMsgResp.toString()));
            params.add(new BasicNameValuePair(UrlParams.REQ_ID, reqId));
            if(StringUtil.isNotEmpty(Util.getWarName())) {
                params.add(new BasicNameValuePair(UrlParams.WAR_NAME, Util.getWarName()));
            }

            post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8.name()));
            LOGGER.log(Level.INFO, "Retry Runner initiated for sending top messages to {0} for service {1} and logtype {2} ", new Object[]{consoleServer.ip, service, logType});
            AgentScheduleManager.schedule(new RetryScheduler(post), 0L, TimeUnit.SECONDS);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting response ", e);
        }
    }

}

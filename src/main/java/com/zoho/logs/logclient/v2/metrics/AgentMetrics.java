package com.zoho.logs.logclient.v2.metrics;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.date.StartEndTime;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.metrics.LogCounter;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.http.ConnectionUtil;
import com.zoho.logs.logclient.v2.AgentConnectionUtil;
import com.zoho.logs.logclient.v2.AgentScheduleManager;
import com.zoho.logs.logclient.v2.Util;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.shaded.org.apache.http.HttpResponse;
import com.zoho.logs.shaded.org.apache.http.NameValuePair;
import com.zoho.logs.shaded.org.apache.http.client.entity.UrlEncodedFormEntity;
import com.zoho.logs.shaded.org.apache.http.client.methods.HttpPost;
import com.zoho.logs.shaded.org.apache.http.message.BasicNameValuePair;
import com.zoho.logs.shaded.org.apache.http.util.EntityUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Counts, per log type, the logs that sources and targets accepted (success), lost (failure) or
 * left out on purpose (exclude), in hour buckets of the log's _zl_received_time, and sends the
 * counts added since the last successful send to the log server every five minutes.
 */
public class AgentMetrics {

    private static final Logger LOGGER = Logger.getLogger(AgentMetrics.class.getName());

    static final String SUCCESS = "success", FAILURE = "failure", EXCLUDE = "exclude";

    /**
     * Key: log type, type, hour start.
     */
    private static final Map<List<Object>, LogCounter> METERS = new ConcurrentHashMap<>();

    /**
     * Nothing is counted before init, so a local-mode agent, which never sends, keeps no counts.
     */
    private static volatile boolean inited = false;

    public static synchronized void init() {
        if (inited) {
            return;
        }
        inited = true;
        AgentScheduleManager.scheduleWithFixedDelay(AgentMetrics::updateStats, 5, 5, TimeUnit.MINUTES);
    }

    public static void markMeterSuccess(String logTypeName, Long receivedTime) {
        if (inited) {
            mark(METERS, receivedTime, logTypeName, SUCCESS);
        }
    }

    public static void markMeterFailure(String logTypeName, Long receivedTime) {
        if (inited) {
            mark(METERS, receivedTime, logTypeName, FAILURE);
        }
    }

    public static void markMeterExclude(String logTypeName, Long receivedTime) {
        if (inited) {
            mark(METERS, receivedTime, logTypeName, EXCLUDE);
        }
    }

    /**
     * Counts one log under the names plus the hour of its received time; a log without one counts
     * in the current hour.
     */
    static void mark(Map<List<Object>, LogCounter> meters, Long receivedTime, Object... names) {
        List<Object> key = new ArrayList<>(Arrays.asList(names));
        key.add(StartEndTime.getHourStartTimeInMillisUTC(receivedTime == null ? DateUtil.getCurrentTimeMillis() : receivedTime));
        // compute, not get-then-inc, so a bucket removed in commit cannot swallow an increment.
        meters.compute(key, (k, counter) -> {
            counter = counter == null ? new LogCounter() : counter;
            counter.inc();
            return counter;
        });
    }

    /**
     * Sends this class's and AgentGranularMetrics' new counts in one request. They are committed
     * only on a 200 reply, so a failed send is repeated, with what came since, on the next run.
     */
    public static synchronized void updateStats() {
        if (!inited) {
            return;
        }
        JSONArray metrics = getStats(METERS, "logtype", "type", "time");
        JSONArray granularMetrics = getStats(AgentGranularMetrics.METERS, "group", "logtype", "type", "time");
        if (metrics.length() == 0 && granularMetrics.length() == 0 && !AgentConfigManager.isEmptyAgentMetricsToBeUpdated()) {
            return;
        }
        HttpResponse response = null;
        try {
            HttpPost post = new HttpPost(AgentConnectionUtil.UrlType.METRICS_UPDATE.getUrl());
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("appname", AgentConfigManager.AGENT_CONFIG.getString("project.name")));
            params.add(new BasicNameValuePair("service", AgentConfigManager.AGENT_CONFIG.getString("service.name")));
            params.add(new BasicNameValuePair("account", CommonUtil.getHostAccount()));
            params.add(new BasicNameValuePair("ip", CommonUtil.getHostIpAddress()));
            if (StringUtil.isNotEmpty(Util.getWarName())) {
                params.add(new BasicNameValuePair("warName", Util.getWarName()));
            }
            params.add(new BasicNameValuePair("metrics", metrics.toString()));
            params.add(new BasicNameValuePair("granularMetrics", granularMetrics.toString()));
            post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8.name()));
            response = AgentConnectionUtil.execute(post);
            boolean isSuccess = ConnectionUtil.isSuccess(response);
            if (isSuccess) {
                commit(METERS);
                commit(AgentGranularMetrics.METERS);
            }
            LOGGER.log(Level.INFO, "{0} in updating agent metrics to server", isSuccess ? "Success" : "Failure");
        } catch (Exception e) {
            if (AgentConnectionUtil.isKnownException(e)) {
                LOGGER.log(Level.INFO, "Unable to contact logserver due to {0}. Agent metrics will be sent in the next call.", e.toString());
            } else {
                LOGGER.log(Level.WARNING, "Exception while updating agent metrics to server", e);
            }
        } finally {
            if (response != null) {
                EntityUtils.consumeQuietly(response.getEntity());
            }
        }
    }

    /**
     * One object per bucket with a new count: the key parts under the given field names, plus
     * "count".
     */
    static JSONArray getStats(Map<List<Object>, LogCounter> meters, String... fieldNames) {
        JSONArray stats = new JSONArray();
        for (Map.Entry<List<Object>, LogCounter> entry : meters.entrySet()) {
            long count = entry.getValue().getDelta();
            if (count > 0) {
                JSONObject stat = new JSONObject();
                for (int i = 0; i < fieldNames.length; i++) {
                    stat.put(fieldNames[i], entry.getKey().get(i));
                }
                stat.put("count", count);
                stats.put(stat);
            }
        }
        return stats;
    }

    /**
     * Commits what getStats read, then drops the buckets of past hours that have nothing new.
     */
    static void commit(Map<List<Object>, LogCounter> meters) {
        long currentHour = StartEndTime.getHourStartTimeInMillisUTC(DateUtil.getCurrentTimeMillis());
        for (List<Object> key : meters.keySet()) {
            meters.computeIfPresent(key, (k, counter) -> {
                counter.commit();
                return (Long) k.get(k.size() - 1) < currentHour && counter.getDelta() == 0 ? null : counter;
            });
        }
    }
}

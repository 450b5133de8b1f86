/*
 * Tracks the rate of generated log messages for each log type and switches throttling on or off.
 * Each instance registers itself in throttlerMap and schedules its own tick. Five minutes after it
 * is initialized, each tick compares the per-minute rate with the configured threshold. Engaging
 * the throttler ensures that an EWMASentThrottler for the same log type exists and is choosing
 * lines to drop. Disengaging reports the dropped lines as history and then tears down that sent
 * throttler's state. Separately, a class-wide task posts incoming log rates to the server every
 * five minutes.
 */
package com.zoho.logs.logclient.v2.throttling;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.http.ConnectionUtil;
import com.zoho.logs.logclient.v2.AgentConnectionUtil;
import com.zoho.logs.logclient.v2.AgentScheduleManager;
import com.zoho.logs.logclient.v2.Util;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.shaded.org.apache.http.HttpResponse;
import com.zoho.logs.shaded.org.apache.http.client.methods.HttpPost;
import com.zoho.logs.shaded.org.apache.http.client.utils.URIBuilder;
import com.zoho.logs.shaded.org.apache.http.util.EntityUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EWMALogThrottler extends EWMAThrottler {

    

    private static final Logger LOGGER = Logger.getLogger(EWMALogThrottler.class.getName());
    /**
     * Holds one throttler per log type; it is filled by the constructor. getThrottler and
     * EWMASentThrottler look throttlers up here, so those lookups return null until a throttler
     * for that log type has been built.
     */
    protected static volatile Map<String, EWMALogThrottler> throttlerMap = new ConcurrentHashMap<>();
    private long initializedTime;
    /**
     * Changed only through setThrottlingEngaged, which acts only when the value actually changes.
     */
    boolean isThrottlingEngaged = false;

    static {
    	// Runs once, when the class is loaded. The first upload happens after five minutes, and
    	// each later upload starts five minutes after the previous one finishes.
    	AgentScheduleManager.scheduleWithFixedDelay(()-> updateIncomingRateToServer(), 5, 5, TimeUnit.MINUTES);
    }
    /**
     * Builds the query parameters for the upload and lets ThrottlingManager append the log rates.
     * It sends the POST only when ThrottlingManager reports there is something to send. Known
     * connection exceptions are logged at INFO because later runs send the pending rates again.
     */
    static void updateIncomingRateToServer() {
    	HttpResponse response = null;
    	try {
            URIBuilder builder = new URIBuilder();
            builder.addParameter(Params.APPNAME, AgentConfigManager.AGENT_CONFIG.getString("project.name"));
            builder.addParameter(Params.SERVICE, AgentConfigManager.AGENT_CONFIG.getString("service.name"));
            builder.addParameter(Params.ACCOUNT, CommonUtil.getHostAccount());
            builder.addParameter(Params.IP, CommonUtil.getHostIpAddress());
            if(StringUtil.isNotEmpty(Util.getWarName())) {
                builder.addParameter(Params.WAR_NAME, Util.getWarName());
            }
            if(StringUtil.isNotEmpty(AgentConfigManager.getDCMode())) {
                builder.addParameter(Params.DC_MODE, AgentConfigManager.getDCMode());
            }
			// An early return here happens before any domain, path or request exists, so nothing
			// is sent.
			boolean isUpdateCallNeeded = ThrottlingManager.appendLogRatesIfNeeded(builder);
			if (!isUpdateCallNeeded) {
				return;
			}
            ThrottlingManager.appendStartTimeParamIfNeeded(builder);
            AgentConnectionUtil.UrlType.UPDATE_INCOMING_RATE.fillDomainAndPath(builder);
            HttpPost httpPost = new HttpPost(builder.toString());
            response = AgentConnectionUtil.execute(httpPost);
            LOGGER.log(Level.INFO, "{0} in updating incoming rate to server", ConnectionUtil.isSuccess(response) ?"Success" : "Failure");
            ThrottlingManager.updateFirstRequestIfSuccess(response);
        } catch (Exception e) {
        	 if (AgentConnectionUtil.isKnownException(e)) {
                 LOGGER.log(Level.INFO, "Unable to contact logserver due to {0}. Upcoming message rates will be updated in the subsequent "
                         +"calls and this won't cause any data loss.", e.toString()); 
             } else {
                 LOGGER.log(Level.WARNING, "Exception while updating incoming rate to server",e);
             }	
		}finally {
			// Consumes the response body, even after a failure, so the underlying connection can
			// be released.
			if(response != null){EntityUtils.consumeQuietly(response.getEntity());}
		}
    }
    
    /**
     * Synchronized so that concurrent callers for the same log type get one instance instead of
     * each building its own. Registration in throttlerMap happens inside the constructor.
     */
    public static synchronized EWMALogThrottler fiveMinuteEWMAThrottler(String logType) { 
    	if(throttlerMap.containsKey(logType)){
    		return throttlerMap.get(logType);
    	}
    	// A 5-second tick combined with M5_ALPHA gives a moving average over a five-minute window.
    	return new EWMALogThrottler(M5_ALPHA, 5, TimeUnit.SECONDS, logType);
    }

    public EWMALogThrottler(double alpha, long interval, TimeUnit intervalUnit, String logType) {
        super(alpha, interval, intervalUnit,logType);
        // Sets the start of the five-minute warm-up before the tick task is scheduled.
        initializedTime = DateUtil.getCurrentTimeMillis();
        scheduler(interval);
        throttlerMap.put(logType, this);
    }
    
    public static EWMALogThrottler getThrottler(String logType) {
    	return throttlerMap.get(logType);
    }
    
    public boolean isThrottlingThresholdReached() {
        // The threshold counts as reached only when the rate is strictly above it. For example,
        // with a threshold of 1000 and a rate of exactly 1000.0 per minute, this returns false.
        return AgentConfigManager.getThresholdForThrottling(logtype) < rate(TimeUnit.MINUTES);
    }

    public void scheduler(long interval) {
        // The first tick runs one interval after scheduling, and each later tick runs one interval
        // after the previous one ends.
        AgentScheduleManager.scheduleWithFixedDelay(() ->{ 
            tick();
            LOGGER.log(Level.FINE,"Thread with id {0} is running for logtype {1}",new Object[]{Thread.currentThread().getId(),logtype});
            // throttling is only evaluated five minutes after the throttler was initialized
            if(AgentConfigManager.isThrottlingEnabled(logtype) && (initializedTime + 300000L) < DateUtil.getCurrentTimeMillis()) {
                // After warm-up, and while throttling is enabled in config, the engaged state
                // follows the threshold test on every tick.
                setThrottlingEngaged(isThrottlingThresholdReached());
            }else if(isThrottlingEngaged) {
                // If throttling is disabled in config, or still inside the warm-up window, an
                // engaged throttler is disengaged.
                setThrottlingEngaged(false);
            }
        }, interval, interval, TimeUnit.SECONDS);
    }

    public void setThrottlingEngaged(boolean isThrottlingEngaged) {
        // Returning on no change means the log lines and side effects below fire only on actual
        // transitions.
        if(this.isThrottlingEngaged==isThrottlingEngaged)
            return;
        if(isThrottlingEngaged) {
            this.isThrottlingEngaged = true;
            LOGGER.log(Level.INFO,"Throttling Enabled for generated mesages for logtype {0}  : Rate {1} Threshold {2}",new Object[]{logtype,rate(TimeUnit.MINUTES),AgentConfigManager.getThresholdForThrottling(logtype)});
            EWMASentThrottler sentThrottler = EWMASentThrottler.getSentThrottler(logtype);
            // Disengaging removes the sent throttler from sentRateMap, so each new engagement
            // normally creates a fresh one. Only a newly created throttler gets its drop-selection
            // task started.
            if(sentThrottler == null) {
                sentThrottler = EWMASentThrottler.fiveMinuteEWMAThrottler(logtype);
                sentThrottler.schedulerToFindTopRateLine();
            }
        }
        else {
            this.isThrottlingEngaged = false;
            // One shared timestamp is used for every entry in this disengage report.
            long disengagedTime = DateUtil.getCurrentTimeMillis();
            LOGGER.log(Level.INFO,"Throttling Disabled for generated messages for logtype {0} : Rate {1} Threshold {2}",new Object[]{logtype,rate(TimeUnit.MINUTES),AgentConfigManager.getThresholdForThrottling(logtype)});
            JSONArray jsonArray = new JSONArray();
            EWMASentThrottler sentThrottler = EWMASentThrottler.getSentThrottler(logtype);
            if(!sentThrottler.dropMap.isEmpty()) {
            	for(ClassMethodNamesLineNo key : sentThrottler.dropMap.keySet()) {
            		EWMASentThrottler.DropMapInfo dropMapInfo = sentThrottler.dropMap.get(key);
            		// Only entries with isValuesPresent set are reported; entries without values
            		// are skipped.
            		if(dropMapInfo.isValuesPresent) {
	            		JSONObject jsonObject = new JSONObject();
                        jsonObject.put("className", key.getClassName());
                        jsonObject.put("methodName", key.getMethodName());
                        jsonObject.put("message", dropMapInfo.getSampleMessage());
                        jsonObject.put("lineRate", dropMapInfo.getLineRate());
                        jsonObject.put("lineNo", key.getLineNo());
                        jsonObject.put("time", disengagedTime);
                        jsonArray.put(jsonObject);
            		}
            	}
            }
            // Runs after the report array is built, because it clears dropMap. The local
            // sentThrottler reference stays usable below even though the throttler has been
            // removed from sentRateMap.
            stopExecutorsAndClearMap();
            if(jsonArray.length() > 0) {
            	// Both rates are read at the moment of disengaging. No history call is made when
            	// no dropped line had values.
            	ThrottlingManager.updateThrottlingHistory(jsonArray, CommonUtil.getHostIpAddress(),CommonUtil.getHostAccount(), logtype,false, sentThrottler.rate(TimeUnit.MINUTES), rate(TimeUnit.MINUTES));
            }
        }
    }

    private void stopExecutorsAndClearMap() {
        EWMASentThrottler sentThrottler = EWMASentThrottler.getSentThrottler(logtype);
        // The drop-selection task checks this flag on its next run and then cancels itself.
        sentThrottler.stopExecutorForDropMap.set(true);
        if(sentThrottler.futureForSentLog!=null) {
            // cancel(true) stops future ticks of the sent rate and may interrupt one that is
            // already running.
            sentThrottler.futureForSentLog.cancel(true);
        }
        sentThrottler.dropMap.clear();
        sentThrottler.classMethodNameLineNoVsCounter.invalidateAll();
        // Removing the entry here lets the next engagement create a new sent throttler.
        EWMASentThrottler.sentRateMap.remove(logtype);
    }
    
    public boolean isThrottlingEngaged() {
        return isThrottlingEngaged;
    }

    /**
     * Moves the start of the warm-up window; a later time delays the next threshold evaluation.
     */
    public void setInitializedTime(long time) {
        initializedTime = time;
    }
    
    /**
     * Names of the query parameters sent by updateIncomingRateToServer.
     */
    public static class Params {
    	public static final String DC_MODE = "dcMode";
        private static final String WAR_NAME = "warName";
        private static final String IP = "ip";
        private static final String ACCOUNT = "account";
        private static final String SERVICE = "service";
        private static final String APPNAME = "appname";
    }
}

/*
 * Builds a JSON metrics record for a LogManager and holds static settings for test services and a
 * test grid org ID. getmetricJsonDetails reads the manager's writer registry list, header
 * configuration and stats into one flat object. The other members are static getters and setters
 * over shared fields, with no synchronization between them.
 */
package com.zoho.logs.manager.util;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.LogWriterHandler;
import com.zoho.logs.manager.LogWriterRegistry;

import java.util.List;
import java.util.logging.Logger;

public class ServerUtil {

	private static final Logger LOGGER = Logger.getLogger(ServerUtil.class.getName());
	private static List<String> testServices = null;
	private static LogManager metricsLogManager = null;
	private static String testGridOrgID;

	public static JSONObject getmetricJsonDetails(LogManager logManager) {
		JSONObject jsonObject = new JSONObject();
		JSONArray jsonWriterArray;
		JSONObject writerJSON;
		LogWriterHandler writerHandler = logManager.getLogWriterHandler();
		List<LogWriterRegistry> writerRegistryLst = writerHandler.getLogWriterRegistryList();
		// The per-writer "writers" array is added only when more than one registry exists. For
		// example, two registries give a two-element array, while zero or one writer gives no
		// "writers" key, only the manager-level totals below.
		if(writerRegistryLst.size() > 1){
			jsonWriterArray = new JSONArray();
			for(LogWriterRegistry registry : writerRegistryLst){
				writerJSON = new JSONObject();
				writerJSON.put("writer_name", registry.getLogWriter().getName());
				writerJSON.put("log_count", registry.getLogWriterStats().getReadLogCount());
				writerJSON.put("write_count", registry.getLogWriterStats().getWriterLogCount());
				writerJSON.put("swap_count", registry.getLogWriterStats().getSwapCount());
				jsonWriterArray.put(writerJSON);
			}
			jsonObject.put("writers", jsonWriterArray);
		}
		jsonObject.put("log_type_string", logManager.getLogHeaderConf().getLogType());
		jsonObject.put("account", logManager.getLogHeaderConf().getAccount());
		jsonObject.put("_zl_host", logManager.getLogHeaderConf().getAppIpAddress());
		jsonObject.put("service", logManager.getLogHeaderConf().getServiceName());
		jsonObject.put("org_id", logManager.getLogHeaderConf().getOrgId());
		jsonObject.put("host_ip", CommonUtil.getHostIpAddress());
		jsonObject.put("created_time", logManager.getCreatedTime());
		// Unlike created_time, which comes from the manager, _zl_timestamp is the time at which
		// this record is built.
		jsonObject.put("_zl_timestamp", DateUtil.getCurrentTimeMillis());
		// This is the size of the same registry list checked above, so it is at most 1 whenever
		// "writers" is omitted.
		jsonObject.put("no_of_writers", logManager.getLogWriterHandler().getLogWriterRegistryList().size());
		jsonObject.put("write_count", logManager.getLogManagerStats().getWriterLogCount());
		jsonObject.put("log_count", logManager.getLogManagerStats().getReadLogCount());
		jsonObject.put("swap_count", logManager.getLogManagerStats().getSwapCount());
		return jsonObject;
	}

	public static LogManager getMetricsLogManager() {
		return metricsLogManager;
	}

	public static void setTestServices(List<String> testServices) {
		ServerUtil.testServices = testServices;
	}

	/**
	 * setTestServices must have been given a non-null list before this is called, because the
	 * field starts as null and contains would then throw a NullPointerException.
	 */
	public static boolean isTestService(String serviceName){
		return testServices.contains(serviceName);
	}

	public static String getTestGridOrgID() {
		return testGridOrgID;
	}

	public static void setTestGridOrgID(String testGridOrgID) {
		ServerUtil.testGridOrgID = testGridOrgID;
	}
	
}

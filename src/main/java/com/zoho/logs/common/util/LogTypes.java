/*
 * Holds the string keys for logtype names, system and correlation field names, validation patterns
 * and size limits, and a small registry of predefined logtypes read at class load. The static
 * block calls loadLogTypeVsHeaderMap, which parses a YAML resource into predefinedLogTypeMap and
 * builds a read-only map from each logtype name to its space-separated header string.
 * getHeaderList turns those strings into lists on first request and caches them under the class
 * lock. Static initializers run top to bottom, so the header maps and YAML path declared above the
 * static block exist before it runs, while TYPE_VS_NAME and the int limits are set after it.
 */
package com.zoho.logs.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class LogTypes {
	private static final Logger LOGGER = Logger.getLogger(com.zoho.logs.common.util.LogTypes.class.getName());
	//Normal Logs
	public static final String MULTIPLEX_LOG_STRING = "multiplex";
	public static final String ACCESS_LOG_STRING = "access";
	public static final String APPLICATION_LOG_STRING = "application";
	public static final String OTHERS_LOG_STRING = "others";
	public static final String SAS_LOG_STRING = "sas";
	public static final String RSYSLOGSTATS_LOG_STRING = "rsyslogstats";
	public static final String NGINX_LOG_STRING = "nginx";
	public static final String GC_LOG_STRING = "gc";
	public static final String FIREWALL_LOG_STRING = "firewall";
	 public static final String FORTI_FIREWALL_PERFSTATS_LOG="fortiperf";
	 public static final String FORTI_FIREWALL_EVENT_LOG="fortievent";
	 public static final String FORTI_FIREWALL_TRAFFIC_LOG="fortitraffic";
	public static final String SQUID_PROXY_LOG_STRING = "squidproxy";
	public static final String JAVA_APPLICATION_LOG_STRING = "javaapplication";
	public static final String DFS_APPLICATION_LOG_STRING = "dfsapplication";
	public static final String DFS_FILE_STATS_LOGTYPE = "dfsfilestats";
	public static final String AWS_ACCESS_LOG_STRING = "awsaccess";
	public static final String PNSWMSLOG_STRING = "pnswmslog";
	public static final String SQUID_PROXY_SERVICE_NAME = "security";
	public static final String CSP_LOG_STRING = "csp";
	public static final String WMSEVENTLOGSTRING = "wmseventlog";
	public static final String WMSMSGLOGSTRING = "wmsmsglog";
	public static final String WMSSESSIONLOGSTRING = "wmssessionlog";
	public static final String DFSTRANSACTION_LOG_STRING = "dfstransaction";
	public static final String DRTRANSACTION_LOG_STRING = "drtransaction";
	public static final String TINY_ACCESS_LOG_STRING = "tinyaccess";
	public static final String THROWABLE_LOG_STRING = "throwablelogs";
	public static final String SIGNUP_LOG_STRING = "signup";
	public static final String TESCHEDULE = "teschedule";
	public static final String TIMERTASK = "timertask";
	public static final String CRITICAL_EVENT_LOG_STRING = "criticalevents";
	public static final String SENSITIVEINFO_LOG_STRING = "sensitiveinfo";
	public static final String MEAPPLOG_LOG_STRING = "meapplog";
	public static final String MEACCESS_LOG_STRING = "meaccesslog";
	public static final String MEUNPARSED_LOG_STRING = "meunparsedlog";
	public static final String TLS_LOG_STRING = "tls";
	public static final String REWRITE_LOG = "rewrite";
	public static final String CORP_ACCESS_LOG_STRING = "corpaccess";
	public static final String METRIC_BEAT_LOG_STRING = "metricbeat";

	public static final String TEST_METRIC_BEAT_LOG_STRING = "testmetricbeat";

	public static final String CATALINA_LOG_STRING = "catalina";
	public static final String NO_HUP_LOG_STRING = "nohup";
	public static final String WEAK_CIPHER_LOG_STRING = "weakcipher";
	public static final String CIPHER_STATS_LOG_STRING = "cipher";
	public static final String ZSECEVENTS_LOG_STRING = "zsecevents";
	public static final String L7_ERRORLOGS_STRING = "l7errorlogs";
	public static final String L7_LOGS_STRING = "l7logs";
	public static final String PUPPETACCESS_LOGS_STRING = "puppetaccess";
	public static final String PUPPETAPPLICATION_LOGS_STRING = "puppetapplication";
	public static final String INFLUX_DB = "influxdb";
	public static final String CORRELATION_STATS_LOGTYPE = "zlcorrelationstats";
	public static final String CORRELATION_LOGTYPE = "zlcorrelation";
	public static final String HLOG = "hlog";

	/**
	 * Prefix of system-defined logtype names: AUDIT_LOGTYPE becomes "zlauditlogs", and the
	 * correlation names and SCHEDULED_VIEW_LOGTYPE_PREFIX ("zlsv") also begin with "zl", spelled
	 * out rather than concatenated.
	 */
	public static final String SYSTEM_DEFINED_LOGTYPE_PREFIX = "zl";

	public static final String AUDIT_LOGTYPE = SYSTEM_DEFINED_LOGTYPE_PREFIX+"auditlogs";

	public static final String NIMBUS_ACCESS_CUSTOM_LOG_STRING = "nimbusaccess";

	public static final String ZOHO_CDN_CUSTOM_LOG_STRING="zohocdn";
	public static final String PFSENSE_EVENT_LOG_STRING="pfsevents";
	public static final String PFSENSE_ACCESS_LOG_STRING="pfsaccess";
	public static final String PFSENSE_INTRUSION_LOG_STRING="pfsintrusion";

	// System Fields
	public static final String CUSTOM_FIELDS = "_custom_fields";
	/**
	 * Every SF_ and SV_ value below begins with this prefix, most by concatenation, e.g. SF_ORGID
	 * is "_zl_orgid"; SF_SIZE and SystemFields write it out literally.
	 */
	public static final String SYSTEMFIELD_START_PATTERN = "_zl_";
	public static final String SF_ORGID = SYSTEMFIELD_START_PATTERN + "orgid";
	public static final String SF_SOURCEID = SYSTEMFIELD_START_PATTERN + "source";
	public static final String SF_LOGTYPE = SYSTEMFIELD_START_PATTERN + "logtype";
	public static final String SF_LOGFORMAT = SYSTEMFIELD_START_PATTERN + "logformat";
	public static final String SF_TAG = SYSTEMFIELD_START_PATTERN + "tag";
	public static final String SF_CATEGORY = SYSTEMFIELD_START_PATTERN + "category";
	public static final String SF_TIMESTAMP = SYSTEMFIELD_START_PATTERN + "timestamp";
	public static final String SF_FORMATTEDTIMESTAMP = SYSTEMFIELD_START_PATTERN + "formatted_timestamp";
	public static final String SF_APPIP = SYSTEMFIELD_START_PATTERN + "host";
	public static final String SF_RELAY_IP = SYSTEMFIELD_START_PATTERN + "relay_ip";
	public static final String SF_FILENAME = SYSTEMFIELD_START_PATTERN + "file";
	public static final String SF_PATH = SYSTEMFIELD_START_PATTERN+"path";
	public static final String SF_ENTRY_EXTENSION = SYSTEMFIELD_START_PATTERN+"entry_extension";

	public static final String SF_RECEIVEDTIMESTAMP = SYSTEMFIELD_START_PATTERN + "received_time";
	public static final String SF_FORMATTEDRECEIVEDTIMESTAMP = SYSTEMFIELD_START_PATTERN
			+ "formatted_received_time";
	public static final String SF_RAWMESSAGE = SYSTEMFIELD_START_PATTERN + "raw";
	public static final String SF_UPLOADTAG = SYSTEMFIELD_START_PATTERN + "upload_tag";
	public static final String SF_UNPARSEABLEDATA = SYSTEMFIELD_START_PATTERN + "unparseable_data";
	public static final String SF_GROUPNAME = SYSTEMFIELD_START_PATTERN + "group_name";
	public static final String SF_LOCATION = SYSTEMFIELD_START_PATTERN + "location";
	public static final String SF_FILEID = SYSTEMFIELD_START_PATTERN + "file_id";
	public static final String SF_ENTRYNAME_GENERIC = SYSTEMFIELD_START_PATTERN + "entry_generic";
	public static final String SF_ENTRYNAME = SYSTEMFIELD_START_PATTERN + "entry";
	public static final String SF_ENTRYID = SYSTEMFIELD_START_PATTERN + "entry_id";
	public static final String SF_REINDEX_ENRTYID = SYSTEMFIELD_START_PATTERN + "reindex_entry_id";
	public static final String SF_ENTRY_LINE_NO = SYSTEMFIELD_START_PATTERN + "entry_line_no";
	public static final String SF_CUSTOM_TAG1 = SYSTEMFIELD_START_PATTERN + "custom_tag1";
	public static final String SF_CUSTOM_TAG2 = SYSTEMFIELD_START_PATTERN + "custom_tag2";
	public static final String SF_DOC_NO = SYSTEMFIELD_START_PATTERN + "doc_no";
	public static final String SF_FILE_NAME = SYSTEMFIELD_START_PATTERN + "filename";
	public static final String SF_MONITOR_ID = SYSTEMFIELD_START_PATTERN + "monitor_id";
	public static final String SF_SECOND_OF_DAY = SYSTEMFIELD_START_PATTERN + "second_of_day";
	public static final String SF_DISCARD = SYSTEMFIELD_START_PATTERN + "discard";
	public static final String SF_SEARCH = SYSTEMFIELD_START_PATTERN + "search";
	public static final String SF_ARCHIVE = SYSTEMFIELD_START_PATTERN + "archive";

	public static final String SF_EXCLUDE_TYPE = SYSTEMFIELD_START_PATTERN + "exclude_type";
	public static final String SF_SERVICE_NAME = SYSTEMFIELD_START_PATTERN + "service_name";

	public static final String SF_PROCESS_ID = SYSTEMFIELD_START_PATTERN + "process_id";
	public static final String SF_BATCH_REQ_ID = SYSTEMFIELD_START_PATTERN + "batch_req_id";
	public static final String SF_KAFKA_OFFSET = SYSTEMFIELD_START_PATTERN + "koffset";
	public static final String SF_KAFKA_TOPIC_ID = SYSTEMFIELD_START_PATTERN + "kmqtopicid";
	public static final String SF_PARTITION_TYPE_ID = SYSTEMFIELD_START_PATTERN + "kpartitiontid";

	public static final String SV_ROLLUP_COUNT = SYSTEMFIELD_START_PATTERN + "sv_rollup_count";
	public static final String SV_VIEW_ID = SYSTEMFIELD_START_PATTERN + "sv_view_id";
	public static final String SV_DFS_FILE_START_TIME = SYSTEMFIELD_START_PATTERN + "sv_dfs_start_time";
	public static final String SV_DFS_FILE_END_TIME = SYSTEMFIELD_START_PATTERN + "sv_dfs_end_time";
	public static final String SV_ROLLUP_FREQUENCY = SYSTEMFIELD_START_PATTERN + "sv_rollup_frequency";

	public static final String[] SCHEDULE_VIEW_DEFAULT_FIELDS={SV_ROLLUP_COUNT,SV_VIEW_ID,SV_DFS_FILE_START_TIME,SV_DFS_FILE_END_TIME,SV_ROLLUP_FREQUENCY};
	
	// Correlation Rule Fields
	public static final String CR_START_TIME = SYSTEMFIELD_START_PATTERN + "cr_start_time";
	public static final String CR_END_TIME = SYSTEMFIELD_START_PATTERN + "cr_end_time";
	public static final String CR_RULE_ID = SYSTEMFIELD_START_PATTERN + "cr_rule_id";
	public static final String CR_MATCH_COUNT = SYSTEMFIELD_START_PATTERN + "cr_match_count";
	public static final String CR_RULE_NAME = SYSTEMFIELD_START_PATTERN + "cr_rule_name";
	public static final String CR_SEVERITY = SYSTEMFIELD_START_PATTERN + "cr_severity";
	public static final String CR_TAGS = SYSTEMFIELD_START_PATTERN + "cr_tags";
	public static final String CR_TYPE = SYSTEMFIELD_START_PATTERN + "cr_type";

	/**
	 * Unlike the CR_ names above, these timing keys have no "_zl_" prefix and use mixed case, e.g.
	 * "tt_msgTime_to_DfsWriteTime"; FIELD_NAME_PATTERN still accepts them.
	 */
	public static final String CR_ZQ_PRODUCED_TIME = "zq_produced_time";
	public static final String CR_DFS_WRITE_TIME = "dfs_write_time";
	public static final String CR_MSG_TIME_TO_ZQ_PRODUCED_TIME = "tt_msgTime_to_zqProducedTime";
	public static final String CR_MSG_TIME_TO_DFS_WRITE_TIME = "tt_msgTime_to_DfsWriteTime";
	public static final String CR_PRODUCED_TIME_TO_DFS_WRITE_TIME = "tt_zqProducedTime_to_DfsWriteTime";

	public static final String CR_SNOOZE_ALERT = SYSTEMFIELD_START_PATTERN + "snooze_alert";
	public static final String CR_THREAT_IP = "threat_ip";
	public static final String CR_THREAT_DOMAIN = "threat_domain";
	public static final String CR_FIELD_NAME = "field_name";
	public static final String CR_INDICATOR_DETAILS = "indicator_details";
	public static final String CR_TIP_CONFIDENCE_SCORE = "confidence_score";
	public static final String CR_TIP_INDICATOR_CATEGORIES = "indicator_categories";
	public static final String CR_TIP_REPORTING_SOURCE = "reporting_source";

	/**
	 * The dots nest these keys under threat_ip, so they pass NESTED_FIELD_NAME_PATTERN but fail
	 * FIELD_NAME_PATTERN, which excludes '.'.
	 */
	public static final String CR_THREAT_IP_DOT_FIELD_NAME = "threat_ip.field_name";
	public static final String CR_THREAT_IP_DOT_INDICATOR_DETAILS = "threat_ip.indicator_details";
	public static final String CR_THREAT_IP_DOT_INDICATOR_DETAILS_DOT_CONFIDENCE_SCORE = "threat_ip.indicator_details.confidence_score";
	public static final String CR_THREAT_IP_DOT_INDICATOR_DETAILS_DOT_INDICATOR_CATEGORIES = "threat_ip.indicator_details.indicator_categories";
	public static final String CR_THREAT_IP_DOT_INDICATOR_DETAILS_DOT_REPORTING_SOURCE = "threat_ip.indicator_details.reporting_source";

	public static final String CR_THREAT_DOMAIN_DOT_FIELD_NAME = "threat_domain.field_name";
	public static final String CR_THREAT_DOMAIN_DOT_INDICATOR_DETAILS = "threat_domain.indicator_details";
	public static final String CR_THREAT_DOMAIN_DOT_INDICATOR_DETAILS_DOT_CONFIDENCE_SCORE = "threat_domain.indicator_details.confidence_score";
	public static final String CR_THREAT_DOMAIN_DOT_INDICATOR_DETAILS_DOT_INDICATOR_CATEGORIES = "threat_domain.indicator_details.indicator_categories";
	public static final String CR_THREAT_DOMAIN_DOT_INDICATOR_DETAILS_DOT_REPORTING_SOURCE = "threat_domain.indicator_details.reporting_source";

	public static final String CR_TAG_NAME = "tag_name";
	public static final String CR_TAG_VALUE = "tag_value";

	/**
	 * Gives "_zl_cr_tags.tag_name", rooted at the same name as CR_TAGS so the tag name nests under
	 * it.
	 */
	public static final String CR_TAGS_DOT_TAG_NAME = SYSTEMFIELD_START_PATTERN + "cr_tags."+ CR_TAG_NAME;
	public static final String CR_TAGS_DOT_TAG_VALUE = SYSTEMFIELD_START_PATTERN + "cr_tags."+ CR_TAG_VALUE;
	
	/**
	 * Holds 28 names: the eight "_zl_cr_" fields, the two dotted cr_tags paths, the five timing
	 * keys, CR_SNOOZE_ALERT, and the threat_ip and threat_domain roots with five dotted paths
	 * each; bare leaf keys such as CR_FIELD_NAME appear only inside those paths.
	 */
	public static final String[] CORRELATION_RULE_DEFAULT_FIELDS={CR_START_TIME, CR_END_TIME, CR_RULE_ID, CR_MATCH_COUNT,
			CR_RULE_NAME, CR_SEVERITY, CR_TAGS, CR_TAGS_DOT_TAG_NAME, CR_TAGS_DOT_TAG_VALUE, CR_TYPE, CR_ZQ_PRODUCED_TIME,
			CR_DFS_WRITE_TIME, CR_MSG_TIME_TO_ZQ_PRODUCED_TIME, CR_MSG_TIME_TO_DFS_WRITE_TIME,
			CR_PRODUCED_TIME_TO_DFS_WRITE_TIME, CR_SNOOZE_ALERT, CR_THREAT_IP, CR_THREAT_IP_DOT_FIELD_NAME,
			CR_THREAT_IP_DOT_INDICATOR_DETAILS, CR_THREAT_IP_DOT_INDICATOR_DETAILS_DOT_CONFIDENCE_SCORE,
			CR_THREAT_IP_DOT_INDICATOR_DETAILS_DOT_INDICATOR_CATEGORIES,
			CR_THREAT_IP_DOT_INDICATOR_DETAILS_DOT_REPORTING_SOURCE, CR_THREAT_DOMAIN,CR_THREAT_DOMAIN_DOT_FIELD_NAME, 
			CR_THREAT_DOMAIN_DOT_INDICATOR_DETAILS, CR_THREAT_DOMAIN_DOT_INDICATOR_DETAILS_DOT_CONFIDENCE_SCORE,
			CR_THREAT_DOMAIN_DOT_INDICATOR_DETAILS_DOT_INDICATOR_CATEGORIES,
			CR_THREAT_DOMAIN_DOT_INDICATOR_DETAILS_DOT_REPORTING_SOURCE};


	public static final String SF_SIZE = "_zl_size";

	public static final String REMOTE_SERVICE_NAME = "remote_service_name";
	public static final String REMOTE_IP_TYPE = "remote_ip_type";
	
	// Custom fields
	public static final String CUSTOMFIELD_START_PATTERN = "_c_";
	/**
	 * Only ASCII letters, digits and hyphens: "my-app1" matches, "my_app" and "my.app" fail. The
	 * pattern accepts a single character and sets no maximum; the bounds are in MIN_ and
	 * MAX_LOGTYPE_NAME_LENGTH.
	 */
	public static final Pattern LOGTYPE_NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9-]+$");

	public static final String SCHEDULED_VIEW_LOGTYPE_PREFIX = "zlsv";

	public static final int SF_EXCLUDE_TYPE_EXCLUDE = 1;
	public static final int SF_EXCLUDE_TYPE_INCLUDE = 2;
		

	/**
	 * The first character may be a letter, underscore or hyphen, and at least one more must
	 * follow, so matches have two or more characters: "ab", "_x" and "-1" match, "a" and "9a" do
	 * not.
	 */
	public static final Pattern FIELD_NAME_PATTERN = Pattern.compile("^[a-zA-Z_-][a-zA-Z0-9_-]+$");
	
	/**
	 * Same first-character rule, but later characters may include '.', so "a.b" and
	 * "_zl_cr_tags.tag_name" match and ".a" does not; "a.." is accepted too.
	 */
	public static final Pattern NESTED_FIELD_NAME_PATTERN = Pattern.compile("^[a-zA-Z_-][a-zA-Z0-9._-]+$");
	
	// Minimum field name length should be greater than zero (e.g. 2)
	public static final int MIN_FIELD_NAME_LENGTH = 2;
	/**
	 * The lower bound of 2 equals the shortest string FIELD_NAME_PATTERN can match.
	 */
	public static final int MAX_FIELD_NAME_LENGTH = 64;
	public static final int FIELD_MAX_GROUPBY_CHAR = 100;
	public static final int MAX_NESTED_FIELD_COUNT = 50;
	
	public static final int MIN_LOGTYPE_NAME_LENGTH = 2;
	public static final int MAX_LOGTYPE_NAME_LENGTH = 50;
		
	// Audit logtype
	public static final String AUDIT_RELATION_DATA_HOLDER = SYSTEMFIELD_START_PATTERN + "audit_data";

	public static final String COMMON_LOGTYPE_CONVENTION = "commonlt";
	public static final String COMMON_LOGTYPE_COMMON_FIELD_CONVENTION = "zlcommon_";
	public static final String COMMON_LOGTYPE_HYBRID_FIELD_CONVENTION = "zlhybrid_";
	public static final String ZAC_SERVICE_NAME = CUSTOMFIELD_START_PATTERN + "zac_service_name";
	/**
	 * Parsed YAML keyed by logtype name, each value a raw Map read by key with casts; it stays
	 * null until loadLogTypeVsHeaderMap assigns it.
	 */
	private static Map<String, Map> predefinedLogTypeMap;

	public static class LogFields{
		public static final String MESSAGE = "message";
		public static final String ORI_TIMESTAMP = "ori_time_stamp";
		public static final String HOSTNAME = "hostname";
		public static final String APP = "app";
		public static final String PROC_ID = "procid";
		public static final String FACILITY = "facility";
		public static final String SEVERITY = "severity";
		public static final String MNEMONICS = "mnemonic";
		public static final String SYSLOG_PRIORITY = "syslog_priority";
		
		//application log fields
		public static final String LEVEL = "level";
		public static final String THREAD_ID = "thread_id";
		public static final String PROCESS_ID = "pid";
		
		//nginx
		public static final String CONNECTION_ID = "connection_id";
		public static final String SERVER_NAME = "server_name";
		public static final String RESTART_TYPE_CODE = "restart_type_code";
		public static final String RESTART_TYPE = "restart_type";
		public static final String REMOTE_IP = "remote_ip";
		public static final String METHOD = "method";
		public static final String REQUEST_URI = "request_uri";
		public static final String PROTOCOL = "protocol";
		public static final String REFERRER = "referrer";
		public static final String UPSTREAM_URI = "upstream_uri";
		public static final String UPSTREAM_ADDRESS = "upstream_addr";
		public static final String UPSTREAM_PORT = "upstream_port";
		public static final String HOST = "host";
		public static final String HOST_PORT = "host_port";
		public static final String TIME_TAKEN = "time_taken";
		public static final String UPSTREAM_RESPONSE_TIME = "upstream_response_time";
		public static final String UPSTREAM_DETAILS = "upstream_details";
		public static final String REQUEST_HEADER = "request_headers";
		public static final String RESPONSE_HEADER = "response_headers";
		public static final String PARAMS = "params";
	}

	public static class ApplicationLogFields{
		public static final String EXCEPTION = "exception";
		public static final String THROWABLE = "throwable";
		public static final String MESSAGE_PARAMS = "message_params";
		public static final String IS_EXCEPTION_SUPPRESSED = "is_exception_suppressed";
	}
	
	/**
	 * These carry the "_zl_" prefix, unlike LogFields: "_zl_syslog_priority" here versus
	 * "syslog_priority" there.
	 */
	public static class SystemFields{
		public static final String SYSLOG_PRIORITY = "_zl_syslog_priority";
		public static final String SYSLOG_FACILITY = "_zl_syslog_facility";
		public static final String SYSLOG_SEVERITY = "_zl_syslog_severity";
	}

	/**
	 * Filled and read only inside the synchronized getHeaderList, so this HashMap is touched only
	 * under the class lock.
	 */
	private static Map<String,List<String>> logTypeNameVsHeaderList = new HashMap<>();
	/**
	 * Holds only logtypes whose YAML entry has a csv_file_header; the loader replaces it with an
	 * unmodifiable view once filled.
	 */
	private static Map<String,String> logTypeNameVsHeaderStr = new HashMap<>();

	/**
	 * The leading '/' makes getResourceAsStream resolve from the classpath root; the same string
	 * is reused as the fallback argument.
	 */
	private static String logtypes_yaml_file_location_agent="/conf/Default/logtypes.yaml";
	
    static{
    	// Any loading exception is caught and logged at INFO, so class initialization still
    	// completes; predefinedLogTypeMap may then be null, and getPredefinedLogTypesNameSet and
    	// isCSVFileHeaderPresentForLogType throw NullPointerException, while getHeaderList still
    	// returns the custom-fields-only list.
    	try
    	{
    		loadLogTypeVsHeaderMap();
    	}
    	catch(Exception e)
    	{
			LOGGER.log(Level.INFO,"Exception while executing loadNameVsIntMap",e);
		}
	}
    
	/**
	 * Each setter replaces one public static int declared near the end of the class with the value
	 * ByteUtil.byteArrayToInteger returns. The field initializers run during class initialization,
	 * before any setter call, so a set value is not reset by them.
	 */
	public static void setLogtypesStorageMax(byte[] value)
	{
		logtypes_storage_max = ByteUtil.byteArrayToInteger(value);
	}
	
	public static void setLogtypesIndexMax(byte[] value)
	{
		logtypes_index_max = ByteUtil.byteArrayToInteger(value);
	}
	
	public static void setLogtypesStorageDefault(byte[] value)
	{
		logtypes_storage_default = ByteUtil.byteArrayToInteger(value);
	}
	
	public static void setLogtypesIndexDefault(byte[] value)
	{
		logtypes_index_default = ByteUtil.byteArrayToInteger(value);
	}

	/**
	 * Parses the YAML as a classpath resource and, if that throws, passes the path string to the
	 * other parseYAML overload. Exceptions from the fallback or from the header cast propagate to
	 * the static block.
	 */
	private static void loadLogTypeVsHeaderMap() throws Exception{
		try{
			predefinedLogTypeMap = IOUtil.parseYAML(LogTypes.class.getResourceAsStream(logtypes_yaml_file_location_agent));
		}
		catch(Exception e){
			predefinedLogTypeMap = IOUtil.parseYAML(logtypes_yaml_file_location_agent);
		}
		LOGGER.log(Level.INFO, "LogTypes Defn {0}", predefinedLogTypeMap);
		Iterator<Map.Entry<String, Map>> it = predefinedLogTypeMap.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry<String, Map> entry = it.next();
			String logTypeName = entry.getKey();
			// A missing or null csv_file_header leaves the logtype out of logTypeNameVsHeaderStr;
			// a non-String value throws ClassCastException.
			String headerStr = (String) entry.getValue().get("csv_file_header");
			if(headerStr != null){
				// Appends after one space, so "a b" becomes "a b _custom_fields" and every
				// predefined header ends with CUSTOM_FIELDS.
				headerStr = headerStr.concat(" "+ LogTypes.CUSTOM_FIELDS);
				logTypeNameVsHeaderStr.put(logTypeName, headerStr);
			}
		}
		// Wrapping comes after the loop so the puts above reach the mutable HashMap; any later put
		// throws UnsupportedOperationException.
		logTypeNameVsHeaderStr = Collections.unmodifiableMap(logTypeNameVsHeaderStr);
	}
	
	/**
	 * Returns the parsed map's key set view, not a copy, so changes through it reach that map if
	 * the map permits them.
	 */
	public static Set<String> getPredefinedLogTypesNameSet(){
		return predefinedLogTypeMap.keySet();
	}
	/**
	 * Checks the raw YAML entry, so a key mapped to null counts as present although the loader
	 * skips it; a name missing from the YAML makes get return null and this call throw
	 * NullPointerException.
	 */
	public static boolean isCSVFileHeaderPresentForLogType(String  logTypeName){
		return predefinedLogTypeMap.get(logTypeName).containsKey("csv_file_header");
	}
	
	/**
	 * On a miss, a predefined header is split on single spaces, "a b _custom_fields" giving [a, b,
	 * _custom_fields]; any other name, null included, gets [_custom_fields]. One list instance is
	 * cached and returned to every later caller, so a change one caller makes is seen by the rest.
	 */
	public static synchronized List<String> getHeaderList(String logTypeName)
	{		
		if(logTypeNameVsHeaderList.containsKey(logTypeName))
		{
			return logTypeNameVsHeaderList.get(logTypeName); 
		}
		else 
		{
			List<String> headerList = null;
			// Predefined logtypes use their CSV header, any other logtype only has the custom fields column
			try
			{
				if(logTypeNameVsHeaderStr.containsKey(logTypeName))
				{				
					// Arrays.asList gives a fixed-size list, so add or remove on it throws, unlike
					// the ArrayList below; doubled spaces in the header give empty-string entries.
					headerList = Arrays.asList(logTypeNameVsHeaderStr.get(logTypeName).split(" "));
				}
				else
				{
					headerList = new ArrayList<>();
					headerList.add(LogTypes.CUSTOM_FIELDS);
				}
				
				logTypeNameVsHeaderList.put(logTypeName, headerList); // Cached so later lookups skip building the list again.
			}
			catch(Exception e)
			{
				LOGGER.log(Level.INFO,"Exception while getting headerlist for logtype "+logTypeName,e);
			}
			// If building throws, nothing is cached, headerList may be null, and the next call for
			// that name tries again.
			return headerList;
		}
	}	
	
	/**
	 * Double-brace initialization fills an anonymous HashMap subclass in its instance initializer;
	 * the map stays modifiable despite final, and with no key 4, get(4) returns null.
	 */
	public static final Map<Integer, String> TYPE_VS_NAME = new HashMap<Integer, String>() {{
		put(1, "HTTP");
		put(2, "TCP");
		put(3, "UDP");
		put(5, "UPLOAD");
		put(6, "WEBSOCKET");
	}};
	
	public static final String META_KEY = SYSTEMFIELD_START_PATTERN + "meta";
	
	public static enum MODIFICATION_META{
		MASKED_AT_ORIGIN,
		MASKED_AT_SERVER,
		TRUNCATED
	}
	
	public static int logtypes_storage_max = 60;
	public static int logtypes_index_max = 30;
	
	public static int logtypes_storage_default = 30;
	public static int logtypes_index_default = 10;
	
	public static final int LOGTYPES_STORAGE_ZODOOR = 2190;

}

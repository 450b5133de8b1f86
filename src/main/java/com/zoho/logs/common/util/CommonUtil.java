/*
 * Static helpers for typed reads from string maps with defaults, port arithmetic, DNS lookups of a
 * domain's record type and IPv4 addresses, host, process and JVM facts, and masking of
 * secret-looking properties before logging. Host IP, account, Tomcat port and the "ip:port" string
 * are worked out on first use and kept in static fields for later calls. IP lookup tries a JNDI
 * DNS query first and falls back to InetAddress. getDomainRec and domainInternalRecordVerification
 * wrap those results in JSON.
 */
package com.zoho.logs.common.util;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.shaded.com.google.common.collect.ImmutableList;

import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class CommonUtil {
	
	private static final Logger LOGGER = Logger.getLogger(CommonUtil.class.getName());
	// get record type and domain mapping
	public static final String TYPE = "TYPE";
	public static final String MAPPED_DOMAIN = "MAPPED_DOMAIN";
	public static final String A_RECORD = "A";
	public static final String CNAME_RECORD = "CNAME";
	public static final String IP = "IP";
	/**
	 * Stored under TYPE when a DNS query fails, and as the message when getDomainRec cannot
	 * resolve.
	 */
	public static final String UNRESOLVED = "UnResolved";
	
	public static boolean getBooleanValue(Map<String,String> map, String key, boolean defaultValue) {
		String val = map.get(key);
		return val == null ? defaultValue : Boolean.parseBoolean(val);
	}
	
	public static String getHostAccount() {
		initHostAccountIfNeeded();
		return hostAccount;
	}
	
	public static String getHostIpAddress() {
		initHostIPIfNeeded();
		return localhostIP;
	}
	
	/**
	 * Ports above 10001 move down by 3 and all others up by 3, so 10005 gives 10002 and 9000 gives
	 * 9003.
	 */
	public static int getHttpPort(int port) {
		if(port > 10001) {
			return port - 3;
		}
		return port + 3;
	}
	
	public static int getHttpPortInMM(int tcpPort) {
		return tcpPort + 3;
	}
	
	public static int getIntValue(Map<String,String> map, String key, int defaultValue) {
		String val = map.get(key);
		return val == null ? defaultValue : NumberUtil.parseInt(val);
	}
	
	/**
	 * The int default is widened to double.
	 */
	public static double getDoubleValue(Map<String,String> map, String key, int defaultValue) {
		String val = map.get(key);
		return val == null ? defaultValue : NumberUtil.parseDouble(val);
	}
	
	/**
	 * Returns {"data":{...}} with the resolved addresses under "ip"; when resolution fails,
	 * "message" is set to "UnResolved" and resolvedIP stays null.
	 */
	public static JSONObject getDomainRec(String domain) {
		JSONObject jsonObj = new JSONObject();
		Collection<String> resolvedIP = null;
		try {
			resolvedIP = getIpFromDomain(domain);
		} catch (UnknownHostException e) {
			jsonObj.put("message", UNRESOLVED);
			LOGGER.log(Level.INFO, "Exception occurred while resolving domain", e);
		}
		jsonObj.put("ip", resolvedIP);
		return new JSONObject().put("data", jsonObj);
	}
	
	
	/**
	 * Checks for a CNAME first: when one exists its first value is stored as MAPPED_DOMAIN,
	 * otherwise the domain is typed as an A record. The IP list comes from a fresh context opened
	 * by getIpUsingDomainAttribute, and ictx is not closed here. Any NamingException sets TYPE to
	 * UnResolved while keeping fields already put.
	 */
	public static JSONObject domainInternalRecordVerification(String domain,DirContext ictx) {
		JSONObject json = new JSONObject();
		try {
				Attributes cnameAttr = ictx.getAttributes("dns:/"+domain,new String[] {CNAME_RECORD});
				if(cnameAttr.size() != 0) {
					json.put(TYPE,CNAME_RECORD);
					json.put(MAPPED_DOMAIN,cnameAttr.get(CNAME_RECORD).get());
				} else {
					json.put(TYPE,A_RECORD);
				}
				json.put(IP,getIpUsingDomainAttribute(domain));
		}
		catch(NamingException e) {
			json.put(TYPE,UNRESOLVED);
			return json;
		}
		return json;
	}
	
	/**
	 * Get IP address of an domain
	 *
	 * @param domain the domain String
	 * @return the IP addresses mapped to the domain
	 * @throws UnknownHostException if the domain cannot be resolved
	 */
	public static Collection<String> getIpFromDomain(String domain) throws UnknownHostException {
		Objects.requireNonNull(domain, "domain should not be null");
		Collection<String> attr = null;
		try {
			// The JNDI DNS answer is preferred; a null answer or any exception from it falls back
			// to InetAddress, whose UnknownHostException is the only one passed on.
			attr = getIpUsingDomainAttribute(domain);
			if (attr != null) {
				return attr;
			}
			LOGGER.log(Level.INFO,"Domain'''s attribute is null");
			return getIpUsingInet(domain);
		} catch (final Exception e) {
			return getIpUsingInet(domain);
		}
	}
	
	
	/**
	 * Queries A records through the JNDI DNS provider using a "dns:/" name and returns their
	 * values as an immutable list; the context is closed in finally whether or not the query
	 * succeeds.
	 */
	public static Collection<String> getIpUsingDomainAttribute(String domain) throws NamingException {
		// domainInternalRecordVerification finds a domain's record type
		DirContext ictx=new InitialDirContext();
		try {
		Attributes attr = ictx.getAttributes("dns:/"+domain,new String[] {A_RECORD});
		if(attr==null) {
		return null;
		}
		NamingEnumeration<String> all=(NamingEnumeration<String>) attr.get(A_RECORD).getAll();
		return ImmutableList.copyOf(Iterators.forEnumeration(all));
		} finally {
			ictx.close();
		}
	}
	
	/**
	 * Malformed text throws instead of giving the default.
	 */
	public static JSONArray getJSONArrayValue(Map<String,String> map, String key, JSONArray defaultValue) throws Exception {
		String val = map.get(key);
		return val == null ? defaultValue : new JSONArray(val);
	}
	
	public static long getLongValue(Map<String, String> map, String key, long defaultValue) {
		String val = map.get(key);
		return val == null ? defaultValue : NumberUtil.parseLong(val);
	}
	
	public static int getNumOfProcessors() {
		return Runtime.getRuntime().availableProcessors();
	}
	
	/**
	 * The runtime name is read as "pid@host", so "1234@server" gives 1234; a name without "@" or
	 * with a non-numeric prefix returns -1.
	 */
	public static long getProcessID() {
		try {
			String name = ManagementFactory.getRuntimeMXBean().getName();
			int indexOf = name.indexOf("@");
			String pidStr = name.substring(0,indexOf);
			return Long.parseLong(pidStr);
		} catch (Exception e) {
			return -1L;
		}
	}
	
	/**
	 * "ms" is checked before "m" and "s" because it ends with both letters: "500ms" becomes "500
	 * millis", "5m" becomes "5 mins" and "30s" becomes "30 Secs"; other text comes back unchanged.
	 */
	public static String getReadableTime(String timeString) {
		if(timeString.endsWith("ms")) {
			timeString = timeString.replace("ms", " millis");
		} else if(timeString.endsWith("m")) {
			timeString = timeString.replace("m", " mins");
		} else if(timeString.endsWith("s")) {
			timeString = timeString.replace("s", " Secs");
		}
		
		return timeString;
	}
	
	/**
	 * The SSL port sits 6 above the given port, so 8080 gives 8086.
	 */
	public static int getSSLPort(int port) {
		LOGGER.log(Level.INFO, "Port is {0}",port);
		return port + 6;
	}
	
	@Deprecated
	public static String getStringValue(Map<String, String> map, String key, String defaultValue) {
		String val = map.get(key);
		return val == null ? defaultValue : val;
	}
	
	/**
	 * Falls back to "/home/sas" when the user.home property is absent.
	 */
	public static String getUserHomeDir() {
		return System.getProperty("user.home", "/home/sas").trim();
	}
	
	/**
	 * Resolved once; a failed lookup stores an empty string, so later calls return it without
	 * retrying.
	 */
	public static void initHostIPIfNeeded() {
		if(localhostIP == null) {//No I18N
			try {
				localhostIP = InetAddress.getLocalHost().getHostAddress();
			} catch(Exception e) {
				localhostIP = "";
			}
		}
	}
	
	private static void initHostAccountIfNeeded() {
		if(hostAccount == null) {//No I18N
			// Defaults to "sas" when the user.name property is absent.
			String account = System.getProperty("user.name", "sas").trim();
			hostAccount = account;
		}
	}
	
	public static boolean isExecutorFlag() {
		return executorFlag;
	}
	
	/**
	 * Keys containing "password" or "authtoken" in any case, such as "DB.Password", keep their
	 * name but get the value "p*******"; a new map is returned and the input is left unchanged.
	 */
	public static Map<String, Object> morphPassword(Map<String, Object> propForLogging) {
		Map<String, Object> morphProperties = new HashMap<>();
		for(Map.Entry<String, Object> e : propForLogging.entrySet()) {
			String key = e.getKey().toLowerCase();
			morphProperties.put(e.getKey(),  key.contains("password") || key.contains("authtoken") ? "p*******" : e.getValue());
		}
		return morphProperties;
	}
	
	/**
	 * Same masking for Properties; keys are matched through toString, so non-string keys work too.
	 */
	public static Properties morphPassword(Properties propForLogging) {
		Properties morphProperties = new Properties();
		for(Map.Entry<Object, Object> e : propForLogging.entrySet()) {
			String key = e.getKey().toString().toLowerCase();
			morphProperties.put(e.getKey(), key.contains("password") || key.contains("authtoken") ? "p*******" : e.getValue());
		}
		return morphProperties;
	}

	public static <T> T notNull(T t) {
		if(t == null) {
			throw new NullPointerException();
		}
		return t;
	}
	
	public static void setExecutorFlag(boolean executorFlag) {
		CommonUtil.executorFlag = executorFlag;
	}
	
	/**
	 * Built once from the host IP and getTomcatPort; if either throws, for example on a
	 * non-numeric sas.http.port, the cached value becomes ":0" for every later call.
	 */
	public static String getTomcatIpPort() {
		if(tomcatIPPort == null) {
			String ip;
			int port;
			try {
				ip = getHostIpAddress();
				port = getTomcatPort();
			} catch (Exception e) {
				ip = "";
				port = 0;
			}
			tomcatIPPort = ip+":"+port;
		}
		return tomcatIPPort;
	}
	
	/**
	 * Volatile, so a value set by setExecutorFlag is seen by other threads; starts as true.
	 */
	private static volatile boolean executorFlag = true;
	
	private static String localhostIP = null;
	private static String hostAccount = null;
	
	/**
	 * Keeps only IPv4 addresses, so the immutable list may be empty for a host with only IPv6
	 * addresses.
	 */
	private static Collection<String> getIpUsingInet(String domain) throws UnknownHostException {
		InetAddress[] addressArr = InetAddress.getAllByName(domain);
		List<String> ipList = new ArrayList<>();
		for(InetAddress address : addressArr) {
			if(address instanceof Inet4Address) { // IPv6 not supported now
				ipList.add(address.getHostAddress());
			}
		}
		return ImmutableList.copyOf(ipList);
	}
	

	private static String tomcatIPPort = null;
	/**
	 * -1 marks the port as not yet read from sas.http.port, which defaults to 8080.
	 */
	private static int tomcatPort = -1;
	
	public static int getTomcatPort() {
		if(tomcatPort == -1){
			tomcatPort = Integer.parseInt(System.getProperty("sas.http.port","8080"));
		}
		return tomcatPort;
	}
	
	/**
	 * Older JVMs report "1.8", so the digit after "1." is used, giving 8; newer ones report "11"
	 * directly.
	 */
	public static int getJDKVersion() {
		String systemVersionAsStr = System.getProperty("java.specification.version");
		if(systemVersionAsStr.startsWith("1.")) {
			systemVersionAsStr = systemVersionAsStr.substring(2,3);
		}
		return Integer.parseInt(systemVersionAsStr);
	}
	
	/**
	 * Loads the class through the context class loader without initializing it and returns its
	 * package's implementation version; null when the class is missing or the version is absent.
	 */
	public static String getMilestoneVersion(String className) {
		try {
			String milestone = Class.forName(className, false, Thread.currentThread().getContextClassLoader())
					.getPackage().getImplementationVersion();
			return milestone;
		} catch (ReflectiveOperationException e) {
			return null;
		}		
	}
	
	/**
	 * Returns "title_version" from the class's package, or null when the class cannot be loaded or
	 * either value is absent.
	 */
	public static String getMilestoneVersionWithProd(String logAgentClassname) {
		try {
			Package classPackage = Class.forName(logAgentClassname, false, Thread.currentThread().getContextClassLoader())
					.getPackage();
			String implTitle = classPackage.getImplementationTitle(); 
			String implVersion = classPackage.getImplementationVersion();
			if(implTitle == null || implVersion == null) {
				return null;
			}
			return implTitle + "_" + implVersion; //No i18N
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
}

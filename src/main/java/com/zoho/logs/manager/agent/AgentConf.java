/*
 * Holds the agent's connection settings: per-instance host, port, service name and token, plus
 * process-wide account, IP, org ID and SSL host kept in static fields and filled on first read.
 * Most values come from the nested LoggingConf, which loads logging.properties once (classpath
 * first, then the JVM logging config file, then the conf directory) and answers keys with
 * defaults. Host and port fall back to LoggingConf's auto-discovery rules, which consult
 * ServiceConfigurations. A static initializer forces local mode when the host account fails the
 * configured allow-regex.
 */
package com.zoho.logs.manager.agent;

import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.common.util.NumberUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class AgentConf implements Cloneable {
    private static final Logger LOGGER = Logger.getLogger(AgentConf.class.getName());
    private static String account = null;
    private static String ipAddress = null;
    private static String orgId = null;
    private String logType = null;
    private String serviceName = null;
    private static boolean isExternal = false;
    private static boolean isISSignatureNeeded = true;
    private static String sslHost = null;
    private String host = null;
    private Integer port = null;
    private static String keystorePath = "/conf/zohologs.jks";
    private String token = null;
    public static LoggingConf globalConf = new LoggingConf();

    static {
        // Runs once when the class loads. With the default regex ^[a-zA-Z0-9]*$, an account
        // "build-01" fails because of the hyphen, so the agent switches to local mode; "build01"
        // leaves the setting unchanged.
        if (!globalConf.isLocal()) {
            Pattern r = Pattern.compile(globalConf.getAccountAllowRegex());
            if (!r.matcher(getAccount()).matches()) {
                globalConf.setLocal(true);
            }
        }
    }
    public String getHost() {
        // The explicit host is used only when auto-discovery is off and a non-empty host was set.
        // The lookup uses the serviceName field from setServiceName, not getServiceName, which
        // reads the agent config instead.
        if (globalConf.isAutoDiscoveryEnabled() || StringUtil.isEmpty(host)) {
            return globalConf.getMMHost(serviceName);
        }
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        // Same rule as getHost: only an unset (null) port falls back, so an explicit 0 is kept.
        if (globalConf.isAutoDiscoveryEnabled() || port == null) {
            return globalConf.getMMPort(serviceName);
        }
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public static String getSslHost() {
        // Only null triggers the lookup, so an empty configured value is cached too.
        if(sslHost == null){
            sslHost = globalConf.getSSLHost();
        }
        return sslHost;
    }

    public static void setSslHost(String sslHost){
        AgentConf.sslHost = sslHost;
    }

    public String getServiceName() {
        return AgentConfigManager.AGENT_CONFIG.getString("service.name");
    }

    public void setServiceName(String serviceName) {
        AgentManager.registerService(serviceName);
        this.serviceName = serviceName;
    }

    public static boolean isExternal(){
        return isExternal;
    }

    public static String getAccount() {
        if (account == null) {
            account = CommonUtil.getHostAccount();
        }
        return account;
    }

    public static String getIpAddress() {
        if (ipAddress == null) {
            ipAddress = CommonUtil.getHostIpAddress();
        }
        return ipAddress;
    }

    @Override
    public AgentConf clone() throws CloneNotSupportedException {
        return (AgentConf) super.clone();
    }

    public static String getOrgId() {
        // Unlike the other static getters, an empty org ID is looked up again on every call, so a
        // value set later in ServiceConfigurations is picked up.
        if (StringUtil.isEmpty(orgId)) {
            orgId = globalConf.getOrgID();
        }
        return orgId;
    }

    public String getLogType() {
        return logType;
    }

    public static boolean isISCSignatureneeded() {
        // Both the ISCSignature.enable setting and the static flag must be true.
        return globalConf.isISCSignatureneeded() && isISSignatureNeeded;
    }

    public static void setExternal(boolean isExternal) {
        AgentConf.isExternal = isExternal;
    }

    public String getToken() {
        if (token == null) {
            token = globalConf.getAuthToken();
        }
        return token;
    }

    public static class LoggingConf {
        private static final String CNAME = "com.zoho.logs.logclient.logger.ApplicationLogHandler";
        private static final String JVM_LOGGING_CONF_PATH = "java.util.logging.config.file";
        private static Boolean local = null;
        private static volatile boolean loggingPropLoaded = false;
        private static Map<String, String> loggingPropAsMap = null;

        public static String getConf(String name, String def) {
            // The flag is set in finally, so a missing or unreadable file is tried only once;
            // loggingPropAsMap then stays null and every call returns the default. volatile makes
            // the flag's update visible to other threads.
            if (!loggingPropLoaded) {
                try {
                    loggingPropAsMap = getLoggingDotProperties();
                } catch (FileNotFoundException e) {
                    LOGGER.log(Level.WARNING, "logging.properties not found");
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception in reading logging.properties", e);
                } finally {
                    loggingPropLoaded = true;
                }
            }

            if (loggingPropAsMap != null) {
                return StringUtil.getDefaultIfNullInMap(loggingPropAsMap, name, def);
            } else {
                return def;
            }
        }

        public String getServiceName() {
            return AgentConfigManager.AGENT_CONFIG.getString("service.name");
        }

        /**
         * For example, logtype "access" reads the key "access.PIIFields", defaulting to an empty
         * string.
         */
        public static String getPIIFieldsForLogType(String logtype){
            return getConf(logtype + ".PIIFields", "");
        }

        private static Map<String, String> getLoggingDotProperties() throws Exception {
            // Precedence is the classpath logging.properties, then the file named by
            // java.util.logging.config.file, then logging.properties in
            // AgentManager.getConfDirPath.
            Map<String, String> propsAsMap = loadJuliLoggingProperties();
            if(propsAsMap == null) {
                String loggingConfFilePath = System.getProperty(JVM_LOGGING_CONF_PATH);
                if (StringUtil.isEmpty(loggingConfFilePath)) {
                    loggingConfFilePath = AgentManager.getConfDirPath() + File.separator + "logging.properties";
                    LOGGER.log(Level.INFO, "logging.properties loaded from {0}", new File(loggingConfFilePath).getAbsolutePath());
                }
                propsAsMap = IOUtil.getLoadedPropertiesMap(loggingConfFilePath);
            }
            return propsAsMap;
        }

        private static Map<String, String> loadJuliLoggingProperties() throws Exception {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            try(InputStream propStream = classLoader.getResourceAsStream("logging.properties")) {
                if(propStream == null) {
                    return null;
                }
                Map<String, String> propsMap = IOUtil.getLoadedPropertiesMap(propStream);
                Map<String, String> modifiedProps = new HashMap<>();
                List<String> invalidProps = new ArrayList<>();
                propsMap.entrySet().iterator();

                // Keys with a numeric prefix are re-keyed under the handler class name
                for (Map.Entry<String, String> entry : propsMap.entrySet()) {
                    String propName = entry.getKey();
                    if (NumberUtil.isNumber(String.valueOf(propName.charAt(0)))) {
                        LOGGER.log(Level.INFO, "Property - {0} starts with number prefix", entry);
                        invalidProps.add(propName);
                        String subPropName = StringUtil.getSuffix(propName, AgentConf.LoggingConf.CNAME);
                        modifiedProps.put(AgentConf.LoggingConf.CNAME +subPropName, entry.getValue());
                    }
                }
                propsMap.putAll(modifiedProps);

                for (String invalidProp : invalidProps) {
                    propsMap.remove(invalidProp);
                }
                return propsMap;
            }
        }

        public String getOrgID() {
            // An org ID already set in ServiceConfigurations takes precedence over the orgId
            // property.
            if (StringUtil.isNotEmpty(ServiceConfigurations.getMyOrgID())) {
                return ServiceConfigurations.getMyOrgID();
            }
            return getConf(CNAME + ".orgId", "");
        }

        public String getMMHost(String serviceName) {
            // Resolution order: the service's MultiMaster_HOST from the ServiceConfigurations JSON
            // when auto-discovery is on; then "zlogserver1" plus host.suffix under auto-discovery;
            // otherwise the host property, empty by default.
            if (serviceName != null && isAutoDiscoveryEnabled() && ServiceConfigurations.serviceConfigurationsJson.has(serviceName)
                    && ServiceConfigurations.serviceConfigurationsJson.getJSONObject(serviceName).has("MultiMaster_HOST")) {
                return ServiceConfigurations.serviceConfigurationsJson.getJSONObject(serviceName).getString("MultiMaster_HOST");
            }
            if (isAutoDiscoveryEnabled()) {
                return "zlogserver1" + getMMSuffix();
            }
            return getConf(CNAME + ".host", "");
        }
        public String getMMSuffix() {
            return getConf("host.suffix", "");
        }

        public int getMMPort(String serviceName) {
            // Same order as getMMHost, with 10000 as the auto-discovery default. A missing port
            // property gives 0, and a non-numeric one makes Integer.parseInt throw
            // NumberFormatException.
            if (serviceName != null && isAutoDiscoveryEnabled() && ServiceConfigurations.serviceConfigurationsJson.has(serviceName)
                    && ServiceConfigurations.serviceConfigurationsJson.getJSONObject(serviceName).has("MultiMaster_PORT")) {
                return ServiceConfigurations.serviceConfigurationsJson.getJSONObject(serviceName).getInt("MultiMaster_PORT");
            }
            if (isAutoDiscoveryEnabled()) {
                return 10000;
            }
            String conf = getConf(CNAME + ".port", "");
            if (StringUtil.isEmpty(conf)) {
                return 0;
            }
            return Integer.parseInt(conf);
        }

        public boolean isAutoDiscoveryEnabled() {
            // A configured ssl_host always disables auto-discovery. Otherwise it is on unless
            // host.autoDiscovery holds something other than "true", ignoring case.
            if(!StringUtil.isEmpty(getSSLHost())) {
                return false;
            }
            return  Boolean.parseBoolean(getConf("host.autoDiscovery", "true"));
        }

        public boolean isExternal() {
            return Boolean.parseBoolean(getConf("com.zoho.logs.external", "false"));
        }

        private boolean isISCSignatureneeded() {
            return Boolean.parseBoolean(getConf("ISCSignature.enable", "true"));
        }

        public String getSSLHost() {
            return getConf(CNAME + ".ssl_host", "");
        }
        public String getAuthToken() {
            return getConf(CNAME + ".authtoken", "");
        }

        public String getKeyStoreFilePath() {
            return keystorePath;
        }

        public boolean isLocal() {
            // The cache is a static field shared by every LoggingConf instance. setLocal
            // overwrites it, which is how the static initializer forces local mode.
            if (local == null) {
                local = Boolean.parseBoolean(getConf(CNAME + ".local", "false"));
            }
            return local;
        }

        public String getAccountAllowRegex() {
            return getConf(CNAME + ".account_allowregex", "^[a-zA-Z0-9]*$");
        }

        public void setLocal(boolean localVal) {
            local = localVal;
        }
    }
}

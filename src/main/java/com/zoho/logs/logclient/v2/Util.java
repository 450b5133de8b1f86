/*
 * Locates things around the running agent: resources and the agent's own package directory,
 * searched through each class loader ClassLoaderUtil supplies, and the config files of
 * java.util.logging, Log4j and Log4j 2. The decoded path of the package directory feeds both the
 * grid check and the web-application name, which is taken from the segment after "webapps/". The
 * process ID and the application name are looked up once and kept in static fields for later
 * calls.
 */
package com.zoho.logs.logclient.v2;

import com.zoho.logs.common.util.CommonUtil;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class Util {

    private static final String ZLOGS_AGENT_NAMESPACE = "com.zoho.logs";

    private static final String SHADED_PATTERN_STR = "shaded";

    private static final String TOMCAT_CONTEXT = "/tomcat/";

    public static final String GRID_WAR = "grid";

    public static final String JVM_LOGGING_CONF_PATH = "java.util.logging.config.file";

    private static final String JVM_LOG4J_CONF_PATH = "log4j.configuration";

    public static final String JVM_LOG4J2_CONF_PATH = "log4j.configurationFile";

    public static final String SHADED_CLASS_NAMESPACE = ZLOGS_AGENT_NAMESPACE + ".shaded";

    /**
     * Cached result of getWarName: null until first computed, then the name or an empty string,
     * and never recomputed after that.
     */
    private static String warName = null;

    private static Long pid = null;

    public static InputStream getResourceAsStream(String resourcePath){
        // Loaders are tried in the order ClassLoaderUtil returns them; the first that finds the
        // resource wins, and null means none did.
        for (ClassLoader classLoader : ClassLoaderUtil.getClassLoader()) {
            InputStream resource = classLoader.getResourceAsStream(resourcePath);
            if ( resource != null){
                return  resource;
            }
        }
        return null;
    }

    public static long getProcessID(){
        // A boxed Long, so null can mark "not fetched yet"; later calls reuse the first value.
        if (pid == null) {
            pid = CommonUtil.getProcessID();

        }
        return pid;
    }

    /**
     * The URL's path with its %-escapes decoded (a '+' stays a '+'), so a folder name with a space
     * or a non-ASCII character can be used as a file path.
     */
    public static String getDecodedPath(URL url) {
        // Escaping '+' to %2B first keeps it through URLDecoder, which would otherwise turn a '+'
        // into a space.
        return URLDecoder.decode(url.getPath().replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String getResourcePath(){
        for (ClassLoader classLoader : ClassLoaderUtil.getClassLoader()) {
            // The package name becomes the directory resource "com/zoho/logs/", so the URL points
            // to wherever the agent's classes are loaded from.
            URL resource = classLoader.getResource(ZLOGS_AGENT_NAMESPACE.replace(".", "/") + "/");
            if ( resource == null ){
                continue;
            }
            return getDecodedPath(resource);
        }
        return null;
    }

    public static boolean isNonGridContext(){
        String path = getResourcePath();
        // True unless the path contains both "/tomcat/" and "grid"; a null path gives false. For
        // example ".../tomcat/webapps/grid/..." gives false, while "/opt/app/lib/..." gives true.
        return path != null && (!path.contains(TOMCAT_CONTEXT) || !path.contains(GRID_WAR));
    }

    public static String getWarName() {
        try {
            if ( warName == null ) {
                final String termBeforeWar = "webapps/";
                String libPath = getResourcePath();
                int termBeforeWarIndex = libPath.indexOf(termBeforeWar);
                if ( termBeforeWarIndex == -1 ) {
                    warName = "";
                } else {
                    // For ".../tomcat/webapps/shop/WEB-INF/lib/..." the name runs from just after
                    // "webapps/" to the next '/', giving "shop".
                    int startIndex = termBeforeWarIndex + termBeforeWar.length();
                    int endIndex = libPath.indexOf('/', startIndex);
                    warName = libPath.substring(startIndex, endIndex);
                }
            }
        } catch (Exception e) {
            // The empty name is stored before rethrowing, so later calls return "" instead of
            // retrying.
            warName = "";
            throw e;
        }
        return warName;
    }

    public static String getJULPropsPath(){
        String filePath = null;
        // A logging.properties found by the thread's context class loader wins over the
        // java.util.logging.config.file system property; the result is null if neither exists.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        URL url = classLoader.getResource("logging.properties");
        if (url == null) {
            filePath = System.getProperty(JVM_LOGGING_CONF_PATH);
        } else {
            filePath = getDecodedPath(url);
        }
        return filePath;
    }

    public static String getLog4j2PropsPath(){
        String filePath = null;
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // Same order as the JUL lookup: a log4j2.xml on the context classpath, otherwise the
        // log4j.configurationFile property.
        URL url = classLoader.getResource("log4j2.xml");
        if (url == null) {
            filePath = System.getProperty((JVM_LOG4J2_CONF_PATH));
        } else {
            filePath = getDecodedPath(url);
        }
        return filePath;
    }

    public static String getLog4jPropsPath(){
        String filePath = null;
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // Same order again, for log4j.properties and then the log4j.configuration property.
        URL url = classLoader.getResource("log4j.properties");
        if (url == null) {
            filePath = System.getProperty((JVM_LOG4J_CONF_PATH));
        } else {
            filePath = getDecodedPath(url);
        }
        return filePath;
    }

}

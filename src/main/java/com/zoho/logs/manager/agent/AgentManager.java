/*
 * Initializes the agent once: it creates log directories, decides whether the agent is external,
 * and for internal agents loads service configurations and schedules their periodic refresh. It
 * also keeps the list of registered service names. It locates the conf and lib directories from
 * the server.home property, or else from where the com/zoho/logs package was loaded.
 */
package com.zoho.logs.manager.agent;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.logclient.timer.AgentTimer;
import com.zoho.logs.logclient.v2.Util;
import com.zoho.logs.shaded.com.google.common.collect.ImmutableList;
import com.zoho.logs.shaded.org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class AgentManager {

    private static final Logger LOGGER = Logger.getLogger(AgentManager.class.getName());
    private static boolean inited = false;
    private static List<String> services = new ArrayList<>();

    /**
     * getLibPath tries the loaders in this order. Null entries, such as a missing context loader,
     * are dropped.
     */
    private static final List<ClassLoader> CLASS_LOADERS = Stream.of(AgentManager.class.getClassLoader(),
            Thread.currentThread().getContextClassLoader(), ClassLoader.getSystemClassLoader())
            .filter(Objects::nonNull).collect(ImmutableList.toImmutableList());
    public static final int NEW_VERSION = 4;
    public static final String VERSION_V1 = "v1";


    public static boolean initAgent() throws LogException {
        // inited is set only after success, so a failed call returns false and a later call
        // retries from the start.
        if (inited) {
            return true;
        }
        try {
            AgentManager.createLogDirIfNotExists();
            // The agent is external when an SSL host is set without auto-discovery, or when
            // com.zoho.logs.external is true. External agents take the org ID now and skip the
            // state file and the updater.
            if ((!AgentConf.globalConf.isAutoDiscoveryEnabled() && StringUtil.isNotEmpty(AgentConf.getSslHost())) || AgentConf.globalConf.isExternal()) {
                AgentConf.setExternal(true);
                ServiceConfigurations.setMyOrgID(AgentConf.globalConf.getOrgID());
            }
            if (!AgentConf.isExternal()) {
                ServiceConfigurations.loadFromStateFile();
                AgentManager.initializeServiceConfigurationsDataUpdater();
            }
            inited = true;
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while initialization", e);
        }
        return false;
    }

    private static void initializeServiceConfigurationsDataUpdater() {
        if (!AgentConf.globalConf.isLocal() && !AgentConf.isExternal()) {
            ServiceConfigurations.setMyOrgID(AgentConf.globalConf.getOrgID());
            // Nothing is scheduled in local mode. The updater is passed to AgentTimer.scheduleTask
            // with 60000L and 300000L.
            AgentTimer.scheduleTask(ServiceConfigurationsDataUpdater.getInstance(), 60000L, 300000L);
        }
    }

    public static void registerService(String serviceName) {
        if (services == null) {
            services = new ArrayList<>();
        }
        // Duplicates are ignored, so the list keeps first-registration order and getServiceName
        // returns the earliest service.
        if (!services.contains(serviceName)) {
            services.add(serviceName);
            LOGGER.log(Level.INFO, "service registered {0}", serviceName);
        }
    }

    public static List<String> getServiceNames() {
        return services;
    }

    public static String getServiceName() {
        if (services.size() > 0) {
            return services.get(0);
        }
        return AgentConf.globalConf.getServiceName();
    }

    public static String getConfDirPath() {
        String serverHomePath = System.getProperty("server.home");
        if (StringUtil.isEmpty(serverHomePath)) {
            // Without server.home, ../conf relative to the working directory is tried. Run from
            // /srv/app/bin, it resolves to /srv/app/conf and the home becomes /srv/app. A path
            // containing "tomcat", an error, or no such directory falls back to the parent of the
            // lib path.
            String path = ".." + File.separator + "conf" + File.separator;
            File confDir = new File(path);
            if (confDir.isDirectory()) {
                try {
                    if (confDir.getCanonicalPath().contains("tomcat")) {
                        //for tomcat based applications
                        serverHomePath = updateConfDirPathFromClassLoaderPath();
                    } else {
                        serverHomePath = confDir.getCanonicalFile().getParent();
                    }
                } catch (Exception e) {
                    serverHomePath = updateConfDirPathFromClassLoaderPath();
                }
            } else {
                serverHomePath = updateConfDirPathFromClassLoaderPath();
            }
        }
        // The home is the directory that holds "conf", so "conf" is appended to it.
        return serverHomePath + IOUtil.FILE_SEP + "conf" + IOUtil.FILE_SEP;
    }

    private static String updateConfDirPathFromClassLoaderPath() {
        return new File(getLibPath()).getParent();
    }


    public static String getLibPath() {

        for (ClassLoader classLoader : CLASS_LOADERS) {
            URL resource = classLoader.getResource("com/zoho/logs/");
            if (resource == null) {
                continue;
            }

            String path = Util.getDecodedPath(resource);
            // The four parent steps climb from the package directory to the directory holding the
            // jar. A decoded path file:/srv/app/lib/logs.jar!/com/zoho/logs becomes
            // file:/srv/app/lib, and removing "file:" leaves /srv/app/lib.
            String libPath = new File(path).getParentFile().getParentFile().getParentFile().getParentFile().getPath();
            String finalLibPath = StringUtils.remove(libPath, "file:");
            LOGGER.log(Level.FINE, "final lib path : {0}", finalLibPath);
            return finalLibPath;
        }

        // Returns null when none of the loaders can find the package.
        return null;
    }


    public static void createLogDirIfNotExists() {
        String[] neededLoggers = {"com.zoho.logs.pattern", "application.pattern", "access.pattern"};
        for (String patternName : neededLoggers) {
            // Each pattern comes from the java.util.logging configuration, and its directory is
            // the text before the last "/". ../logs/app%g.log gives ../logs, as does the default
            // "../logs/". mkdirs leaves an existing directory as it is.
            String filePattern = LogManager.getLogManager().getProperty(patternName);
            filePattern = filePattern == null ? "../logs/" : filePattern;
            File logDir = new File(filePattern.substring(0, filePattern.lastIndexOf("/")));
            logDir.mkdirs();
        }
    }

}

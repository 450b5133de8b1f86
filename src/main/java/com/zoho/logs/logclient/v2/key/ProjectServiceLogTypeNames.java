/*
 * Identifies a log stream by its project, service and log type names, and overrides the hash and
 * equality methods of KeyBase over those three names. It also caches an underscore-joined string
 * form.
 */
package com.zoho.logs.logclient.v2.key;

import com.zoho.logs.common.util.HashUtil;
import com.zoho.logs.common.wrapper.KeyBase;

import java.util.logging.Logger;

public class ProjectServiceLogTypeNames extends KeyBase {
    private static final Logger LOGGER = Logger.getLogger(ProjectServiceLogTypeNames.class.getName());
    private String toString = null;

    public final String projectName, serviceName, logTypeName;

    public ProjectServiceLogTypeNames(String projectName, String serviceName, String logTypeName) {
        this.projectName = projectName;
        this.serviceName = serviceName;
        this.logTypeName = logTypeName;
    }

    @Override
    public int hash() {
        return HashUtil.hash(projectName, serviceName, logTypeName);
    }

    @Override
    public boolean equal(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        ProjectServiceLogTypeNames metricInfo = (ProjectServiceLogTypeNames) obj;
        // A null name on this object throws NullPointerException here. A null name on obj only
        // makes the result false.
        return projectName.equals(metricInfo.projectName) && serviceName.equals(metricInfo.serviceName) && logTypeName.equals(metricInfo.logTypeName);
    }

    @Override
    public String toString() {
        // The string is built on first use and then reused, which holds because all three names
        // are final. Example: project "p", service "s" and type "t" give "p_s_t".
        if (toString == null) {
            toString = projectName + "_" + serviceName + "_" + logTypeName;
        }
        return toString;
    }
}

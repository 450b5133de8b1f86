/*
 * Holds a Version parsed once from a version string, group id and artifact id. version() returns
 * it, and JsonOrgModule passes the same constant to its superclass.
 */
package com.zoho.logs.common.json.jacksontype.jsonorg;

import com.zoho.logs.shaded.com.fasterxml.jackson.core.Version;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.Versioned;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.util.VersionUtil;

/**
 * Package and version of JsonOrgModule
 */
public final class PackageVersion implements Versioned {

    public static final Version VERSION = VersionUtil.parseVersion("2.12.5", "com.zoho.logs.shaded.com.fasterxml.jackson.datatype", "jackson-datatype-json-org");

    @Override
    public Version version() {
        return VERSION;
    }
}

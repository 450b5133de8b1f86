// Stand-in for the SAS provisioning framework (not on any registry): whether the application runs
// read-only, taken from the system property "sas.app.readonly" (false when unset).
package com.adventnet.sas.provisioning;

public class Configuration {

    public static boolean isAppReadOnly = Boolean.getBoolean("sas.app.readonly");
}

// Stand-in for the server configuration framework (not on any registry): values are read from the
// system properties.
package com.zoho.conf;

public class Configuration {

    public static String getString(String key) {
        return System.getProperty(key);
    }
}

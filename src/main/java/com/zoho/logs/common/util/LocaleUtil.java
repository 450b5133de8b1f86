/*
 * Builds, once at class load, a lookup from three-letter ISO country codes to English country
 * names, using the JDK's locale data. It answers lookups from that map.
 */
package com.zoho.logs.common.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LocaleUtil {

    private static final Logger LOGGER = Logger.getLogger(LocaleUtil.class.getName());

    private static final Map<String, String> ISO3_COUNTRY_CODE_VS_NAME;

    static {
        String[] isoCountries = Locale.getISOCountries();
        // The capacity equals the entry count with load factor 1, so the map never resizes while
        // it is being filled.
        ISO3_COUNTRY_CODE_VS_NAME = new HashMap<>(isoCountries.length, 1);
        for (String country : isoCountries) {
            Locale local = new Locale("en", country);
            String code = local.getISO3Country();
            String displayName = local.getDisplayCountry(Locale.ENGLISH);
            ISO3_COUNTRY_CODE_VS_NAME.put(code, displayName);
        }

        LOGGER.log(Level.INFO, "ISO3 country code to name map initilized with {0} entries.", ISO3_COUNTRY_CODE_VS_NAME.size());
    }

    public String getCountryName(String iso3CountryCode) {
        // Input is upper-cased, so "ind" matches "IND". An unknown code returns null, and a null
        // code throws NullPointerException.
        return ISO3_COUNTRY_CODE_VS_NAME.get(iso3CountryCode.toUpperCase());
    }
}

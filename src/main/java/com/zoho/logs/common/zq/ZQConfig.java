/*
 * Typed, validated view of the queue client's settings, built from a raw map against one static
 * ConfigDef that all instances share. The definitions set each key's type, default and validator,
 * and the getters read the parsed values, some adding fallbacks or failing fast. The credential
 * getters throw when their value is unset. IAM domain, DC mode and DC name first fall back to
 * SASConfigUtil and throw only if that is null too.
 */
package com.zoho.logs.common.zq;

import com.zoho.logs.common.config.AbstractConfig;
import com.zoho.logs.common.config.ConfigDef;
import com.zoho.logs.common.config.ConfigValidator;
import com.zoho.logs.common.config.Type;
import com.zoho.logs.common.util.SASConfigUtil;

import java.util.Map;
import java.util.Objects;

public class ZQConfig extends AbstractConfig {

    public static final String CLIENT_ID_CONFIG = "client.id";
    public static final String CLIENT_SECRET_CONFIG = "client.secret";
    public static final String REFRESH_TOKEN_CONFIG = "refresh.token";
    public static final String NONSAS_IAM_DOMAIN_CONFIG = "nonsas.iam.domain";
    public static final String NONSAS_DC_MODE_CONFIG = "nonsas.dc.mode";
    public static final String NONSAS_DC_NAME_CONFIG = "nonsas.dc.name";

    public static final String DEVELOPMENT_CONFIG = "development";
    public static final String DEV_BROKERS_CONFIG = "dev.brokers";
    public static final String DEV_BROKERS_DOMAIN_SUFFIX_CONFIG = "dev.brokers.domain.suffix";
    public static final String DEV_AUTH_ENABLED_CONFIG = "dev.auth.enabled";
    public static final String DEV_DEPLOYMENT_NAME_CONFIG = "dev.deployment";
    public static final String DEV_ZUID_AUTH_CONFIG = "dev.zuid";

    public static final String INTERNAL_AUTH_TYPE_CONFIG = "internal.auth.type";
    public static final String ZQ_CONFIG_CONFIG = "zq.config";

    private static final String DEFAULT_BROKERS = "localhost";

    public static final String OAUTH_AUTH_TYPE = "OAuth";
    public static final String ZUID_AUTH_TYPE = "ZUIDAuth";

    // define config parameters
    private static final ConfigDef CONFIG = new ConfigDef();
    static {
        CONFIG.define(DEVELOPMENT_CONFIG, Type.BOOLEAN, false);
        CONFIG.define(DEV_AUTH_ENABLED_CONFIG, Type.BOOLEAN, true);
        CONFIG.define(DEV_BROKERS_CONFIG, Type.STRING, DEFAULT_BROKERS, new ConfigValidator.NonEmptyString());
        CONFIG.define(DEV_BROKERS_DOMAIN_SUFFIX_CONFIG, Type.STRING, "");
        CONFIG.define(CLIENT_ID_CONFIG, Type.STRING, null);
        CONFIG.define(CLIENT_SECRET_CONFIG, Type.STRING, null);
        CONFIG.define(REFRESH_TOKEN_CONFIG, Type.STRING, null);
        CONFIG.define(NONSAS_IAM_DOMAIN_CONFIG, Type.STRING, null, new ConfigValidator.NullAllowedValidURI());
        CONFIG.define(NONSAS_DC_MODE_CONFIG, Type.STRING, null, new ConfigValidator.NullAllowedValidString("0", "1"));
        CONFIG.define(NONSAS_DC_NAME_CONFIG, Type.STRING, null);
        CONFIG.define(DEV_DEPLOYMENT_NAME_CONFIG, Type.STRING, null);
        CONFIG.define(INTERNAL_AUTH_TYPE_CONFIG, Type.STRING, OAUTH_AUTH_TYPE, new ConfigValidator.ValidString(OAUTH_AUTH_TYPE, ZUID_AUTH_TYPE));
        CONFIG.define(DEV_ZUID_AUTH_CONFIG, Type.STRING, null);
    }

    public ZQConfig(Map<String, ?> originals) {
        super(CONFIG, originals);
    }

    public boolean isDevelopment() {
        return getBoolean(DEVELOPMENT_CONFIG);
    }

    public String getBrokers() {
        return getString(DEV_BROKERS_CONFIG);
    }

    public String getBrokerDomainSuffix() {
        return getString(DEV_BROKERS_DOMAIN_SUFFIX_CONFIG);
    }

    public boolean isAuthEnabled() {
        return getBoolean(DEV_AUTH_ENABLED_CONFIG);
    }

    /**
     * A missing value is not an error when the config is built; it surfaces only here, as a
     * NullPointerException with this message.
     */
    public String getClientID() {
        return Objects.requireNonNull(getString(CLIENT_ID_CONFIG), "ClientID not configured");
    }

    public String getClientSecret() {
        return Objects.requireNonNull(getString(CLIENT_SECRET_CONFIG), "Client secret not configured");
    }

    public String getRefreshToken() {
        return Objects.requireNonNull(getString(REFRESH_TOKEN_CONFIG), "Refresh token not configured");
    }

    public String getIAMDomain() {
        String iamDomain = getString(NONSAS_IAM_DOMAIN_CONFIG);
        if (iamDomain == null) {
            iamDomain = SASConfigUtil.getIAMDomain();
        }
        Objects.requireNonNull(iamDomain, "IAM domain not configured");
        if (!iamDomain.startsWith("http")) {
            iamDomain = "https://" + iamDomain;
        }
        return iamDomain;
    }

    /**
     * Same order as the IAM domain: local setting first, then SASConfigUtil, and a
     * NullPointerException if both are null.
     */
    public String getDCMode() {
        String dcMode = getString(NONSAS_DC_MODE_CONFIG);
        if (dcMode == null) {
            dcMode = SASConfigUtil.getDCMode();
        }
        return Objects.requireNonNull(dcMode, "DC Mode not configured");
    }

    public String getDCName() {
        String dcName = getString(NONSAS_DC_NAME_CONFIG);
        if (dcName == null) {
            dcName = SASConfigUtil.getDCName();
        }
        return Objects.requireNonNull(dcName, "DC Name not configured");
    }

    public String getDeployment() {
        return getString(DEV_DEPLOYMENT_NAME_CONFIG);
    }

    /**
     * The result depends only on whether dev.zuid is set: any non-null value gives ZUIDAuth,
     * otherwise OAuth. The internal.auth.type setting is not read here.
     */
    public String getAuthType() {
        if (getZuid() != null) {
            return ZUID_AUTH_TYPE;
        }
        return OAUTH_AUTH_TYPE;
    }

    public String getZuid() {
        return getString(DEV_ZUID_AUTH_CONFIG);
    }

    public Map<String, Object> getAsMap() {
        return originals();
    }
}

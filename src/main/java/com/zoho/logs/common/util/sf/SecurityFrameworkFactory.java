/*
 * Picks one provider once, in the static initializer, and routes needISCSignature and sign through
 * it. If the security framework's SecurityUtil class can be loaded, the framework-backed provider
 * is used. When that provider reports one of the three listed service names, the URL-rule-based
 * FWSecurityFrameworkProvider takes its place, so signature decisions come from the rules. If the
 * class cannot be loaded, a no-op provider is used: it never asks for a signature and refuses to
 * sign.
 */
package com.zoho.logs.common.util.sf;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Factory for security framework.
 * A provider is selected based on the availability
 * of the security framework at runtime.
 *
 * This class helps make security framework
 * an optional dependency.
 */
public class SecurityFrameworkFactory {

    private static final Logger LOGGER = Logger.getLogger(SecurityFrameworkFactory.class.getName());

    private static final String SECURITY_FRAMEWORK_DETECTION_CLASS = "com.adventnet.iam.security.SecurityUtil";

    public static final String ZOHOLOGS_SECURITY_SERVICE_NAME = "ZohoLogs";

    public static final String ZOHOQUEUE_SECURITY_SERVICE_NAME = "ZohoQueue";

    public static final String ZOHOASSETS_SECURITY_SERVICE_NAME = "ZohoAssets";

    public static final AbstractSecurityFrameworkProvider INSTANCE;

    static {
        AbstractSecurityFrameworkProvider provider;
        try {
            // detect security framework
            Class.forName(SECURITY_FRAMEWORK_DETECTION_CLASS);

            SecurityFrameworkProvider serviceNameProvider = new SecurityFrameworkProvider();
            // For a reported name such as "ZohoQueue" the FW provider is built with that same
            // name, and its rule checks then match scoped services against it.
            if (ZOHOLOGS_SECURITY_SERVICE_NAME.equals(serviceNameProvider.getServiceName())
                    || ZOHOQUEUE_SECURITY_SERVICE_NAME.equals(serviceNameProvider.getServiceName())
                    || ZOHOASSETS_SECURITY_SERVICE_NAME.equals(serviceNameProvider.getServiceName())) {
                provider = new FWSecurityFrameworkProvider(serviceNameProvider.getServiceName());
            } else {
                provider = serviceNameProvider;
            }
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            provider = new NoOpSecurityFrameworkProvider();
        }
        INSTANCE = provider;
        LOGGER.log(Level.INFO, "Security framework provider loaded is {0}.", INSTANCE.getClass());
    }

    public static boolean needISCSignature(URI uri, String method) {
        return INSTANCE.needISCSignature(uri, method);
    }

    /**
     * With the no-op provider selected this throws UnsupportedOperationException, so callers
     * should first check needISCSignature or be ready for that exception.
     */
    public static String sign() throws Exception {
        return INSTANCE.sign();
    }

    abstract static class AbstractSecurityFrameworkProvider {

        /**
         * This default answers false, so only a subclass that overrides it, such as
         * FWSecurityFrameworkProvider, can ever ask for a signature.
         */
        public boolean needISCSignature(URI uri, String method) {
            return false;
        }

        public abstract String sign() throws Exception;
    }

    /**
     * NO-OP security framework provider.
     * This provider is used when security
     * is not available at runtime.
     */
    static class NoOpSecurityFrameworkProvider extends AbstractSecurityFrameworkProvider {

        @Override
        public String sign() {
            throw new UnsupportedOperationException("Security framework not available!");
        }
    }
}

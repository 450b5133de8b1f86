/*
 * Builds one pooled HTTP client in the static initializer and sends every request of this class
 * through it, either directly or through a fluent Executor that is also installed as the fluent
 * API's default client. Optional request interceptors and a module override hook are looked up by
 * class name at startup, so the client is built whether or not those classes exist. Helpers then
 * read response bodies as text, JSON or bytes, test status codes, compute retry delays and report
 * pool statistics from the connection manager taken out of the client by reflection.
 */
package com.zoho.logs.common.util.http;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.ReflectionUtil;
import com.zoho.logs.common.util.SecurityRegexUtil;
import com.zoho.logs.shaded.com.google.common.collect.Lists;
import com.zoho.logs.shaded.com.google.common.collect.Maps;
import com.zoho.logs.shaded.com.google.common.io.ByteStreams;
import com.zoho.logs.shaded.com.google.common.io.CharStreams;
import com.zoho.logs.shaded.org.apache.http.HttpRequestInterceptor;
import com.zoho.logs.shaded.org.apache.http.HttpResponse;
import com.zoho.logs.shaded.org.apache.http.client.HttpClient;
import com.zoho.logs.shaded.org.apache.http.client.config.RequestConfig;
import com.zoho.logs.shaded.org.apache.http.client.fluent.Executor;
import com.zoho.logs.shaded.org.apache.http.client.fluent.Request;
import com.zoho.logs.shaded.org.apache.http.client.methods.HttpRequestBase;
import com.zoho.logs.shaded.org.apache.http.conn.routing.HttpRoute;
import com.zoho.logs.shaded.org.apache.http.entity.ContentType;
import com.zoho.logs.shaded.org.apache.http.impl.client.CloseableHttpClient;
import com.zoho.logs.shaded.org.apache.http.impl.client.HttpClientBuilder;
import com.zoho.logs.shaded.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import com.zoho.logs.shaded.org.apache.http.pool.PoolStats;
import com.zoho.logs.shaded.org.apache.http.protocol.HttpContext;
import com.zoho.logs.shaded.org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Utility to send HTTP Connection
 *
 */
public class ConnectionUtil {

    /**
     * Attribute keys callers put into an HttpContext; the signing interceptors cast the
     * NEED_ISC_SIGNATURE value to Boolean, so it must be one.
     */
    public static class Constants {

        public static final String NEED_ISC_SIGNATURE = "com.zoho.logs.need.isc.signature";
        public static final String SKIP_CROSS_DC_CHECKS = "com.zoho.logs.skip.cross.dc";
    }

    private static final Logger LOGGER = Logger.getLogger(ConnectionUtil.class.getName());
    private static final HttpClient INSTANCE;
    private static final Executor EXECUTOR;
    /**
     * Null when reflection cannot reach the client's pool; the statistics methods use it without a
     * null check.
     */
    private static final PoolingHttpClientConnectionManager CONNECTION_MANAGER;
    
    /**
     * 30 seconds in milliseconds (30000), used for the pool lease wait, the connect wait and the
     * socket read wait.
     */
    public static final int DEFAULT_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(30);
    /**
     * Ceiling on open connections over all routes; a single route is limited to 20 in the
     * initializer.
     */
    public static final int MAX_CONN_TOTAL = 100;
    
    private static final String ISC_INTERCEPTOR_NAME = "com.zoho.logs.common.util.http.ISCSignatureRequestInterceptor";
    private static final String PROXY_REQUEST_INTERCEPTOR_NAME = "com.zoho.logs.common.util.http.ProxyRequestInterceptor";

    static {
        // Set before the HttpClient classes create their loggers, so their commons-logging output
        // goes to java.util.logging.
        System.setProperty("com.zoho.logs.shaded.org.apache.commons.logging.Log", "com.zoho.logs.shaded.org.apache.commons.logging.impl.Jdk14Logger");
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
        HttpRequestInterceptor isSignatureInterceptor = getISCSignatureInterceptor();
        if (isSignatureInterceptor != null) {
            // A null result means the class was absent or failed to load, and the client is then
            // built without that interceptor.
            httpClientBuilder.addInterceptorFirst(isSignatureInterceptor);
        }
        HttpRequestInterceptor proxyRequestInterceptor = getProxyRequestInterceptor();
        if (proxyRequestInterceptor != null) {
            httpClientBuilder.addInterceptorFirst(proxyRequestInterceptor);
        }
        // Pooled connections idle for 5 seconds are closed by a background evictor, so stale
        // sockets are not reused.
        httpClientBuilder.evictIdleConnections(5, TimeUnit.SECONDS);
        httpClientBuilder.setMaxConnPerRoute(20);
        httpClientBuilder.setMaxConnTotal(MAX_CONN_TOTAL);
        // No cookie store, no automatic retries and no transparent decompression: requests share
        // no session state, I/O failures reach the caller at once, and bodies arrive as sent.
        httpClientBuilder.disableCookieManagement();
        httpClientBuilder.disableAutomaticRetries();
        httpClientBuilder.disableContentCompression();
        httpClientBuilder.useSystemProperties();
        
        RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
        requestConfigBuilder.setConnectionRequestTimeout(DEFAULT_TIMEOUT);
        requestConfigBuilder.setConnectTimeout(DEFAULT_TIMEOUT);
        requestConfigBuilder.setSocketTimeout(DEFAULT_TIMEOUT);
        RequestConfig requestConfig = requestConfigBuilder.build();
        // The config is built before the module callback runs, so the callback must call
        // setDefaultRequestConfig itself for requestConfigBuilder changes to apply.
        httpClientBuilder.setDefaultRequestConfig(requestConfig);
        // Module Specific override
        builderModCallback(requestConfigBuilder, httpClientBuilder);
        
        INSTANCE = httpClientBuilder.build();
        // The Executor wraps the same client, so fluent and direct calls share one pool and its
        // limits.
        EXECUTOR = Executor.newInstance(INSTANCE);
        PoolingHttpClientConnectionManager connectionManager = null;
        try {
            // Read from the client's private connManager field; the cast requires the built client
            // to hold a PoolingHttpClientConnectionManager.
            connectionManager = (PoolingHttpClientConnectionManager) ReflectionUtil.getPrivateFieldValue(INSTANCE, "connManager");
        } catch (NoSuchFieldException | IllegalAccessException e) {
            LOGGER.log(Level.INFO, "Exception while getting pooling connection manager {0}.", new Object[]{e});
        }
        CONNECTION_MANAGER = connectionManager;
        replaceDefaultClient();
    }

    /**
     * The caller must consume or close the response entity; otherwise the connection stays leased,
     * and once the pool is full later requests wait up to DEFAULT_TIMEOUT for a lease.
     */
    public static HttpResponse execute(HttpRequestBase request, HttpContext context) throws IOException {
        return INSTANCE.execute(request, context);
    }

    /**
     * The URL check runs first; if it throws, the request is never sent.
     */
    public static HttpResponse verifyURLAndExecute(HttpRequestBase request, HttpContext context, String whiteListedUrlRegexName) throws IOException, LogException {
        SecurityRegexUtil.verifyWhiteListedURL(request, whiteListedUrlRegexName);
        return execute(request, context);
    }
    
    /**
     * Host-level variant: verifyWhiteListedHost must return without throwing before the request is
     * sent.
     */
    public static HttpResponse verifyHostAndExecute(HttpRequestBase request, HttpContext context, String whiteListedHostRegexName) throws IOException, LogException {
        SecurityRegexUtil.verifyWhiteListedHost(request, whiteListedHostRegexName);
        return execute(request, context);
    }
    
    /**
     * returnResponse buffers the body in memory and releases the connection, so the caller need
     * not consume it.
     */
    public static HttpResponse execute(Request request) throws IOException {
        return EXECUTOR.execute(request).returnResponse();
    }

    public static <V> V execute(Request request, Class<V> returnTypeClass) throws Exception {
        HttpResponse httpResponse = EXECUTOR.execute(request).returnResponse();
        return getResponseAs(httpResponse, returnTypeClass);
    }

    /**
     * Performs a GET and converts the body whatever the status code; for example String.class
     * returns the decoded text of a 404 page too.
     */
    public static <V> V executeGet(String url, Class<V> returnTypeClass) throws Exception {
        return execute(Request.Get(url), returnTypeClass);
    }


    public static String getConnectionStats() {
        return getConnectionStatsRaw().toString();
    }
    
    /**
     * The first entry is the pool-wide total tagged ROUTE=ALL, followed by one map per route the
     * manager knows, each with LEASED, PENDING, AVAILABLE and MAX counts.
     */
    public static List<Map<String,Object>> getConnectionStatsPerRoute() {
        List<Map<String,Object>> allRouteStats = Lists.newArrayList();
        Map<String,Object> totalStats = toMap(CONNECTION_MANAGER.getTotalStats());
        totalStats.put("ROUTE", "ALL");
        allRouteStats.add(totalStats);
        for(HttpRoute route : CONNECTION_MANAGER.getRoutes()) {
            PoolStats stats = CONNECTION_MANAGER.getStats(route);
            allRouteStats.add(toMap(route, stats));
        }
        return allRouteStats;
    }
    
    private static Map<String,Object> toMap(HttpRoute route, PoolStats stats) {
        Map<String,Object> routeStat = toMap(stats);
        routeStat.put("ROUTE", route.toString());
        return routeStat;
    }
    
    private static Map<String,Object> toMap(PoolStats stats) {
        Map<String,Object> routeStat = Maps.newHashMap();
        routeStat.put("LEASED", stats.getLeased());
        routeStat.put("PENDING", stats.getPending());
        routeStat.put("AVAILABLE", stats.getAvailable());
        routeStat.put("MAX", stats.getMax());
        return routeStat;
    }
    
    public static PoolStats getConnectionStatsRaw() {
        return CONNECTION_MANAGER.getTotalStats();
    }

    /**
     * Delay is initialTimeout * backOffRate^retryCount, capped at maxTimeout; for example 1000,
     * 2.0 and retry 3 give 8000, or 5000 when maxTimeout is 5000. A negative product is replaced
     * by maxTimeout, and a product too large for long saturates at Long.MAX_VALUE and is caught by
     * the cap.
     */
    public static long getExponentialNextBackOff(int initialTimeout, float backOffRate, int retryCount, long maxTimeout) {
        long returnValue = (long) (initialTimeout * Math.pow(backOffRate, retryCount));
        return returnValue > maxTimeout || returnValue < 0L ? maxTimeout : returnValue;
    }

    /**
     * Linear growth: initialTimeout + initialTimeout * backOffRate * retryCount, capped at
     * maxTimeout with no negative check; for example 1000, 0.5 and retry 4 give 1000 + 2000 =
     * 3000.
     */
    public static long getNextBackOff(int initialTimeout, float backOffRate, int retryCount, long maxTimeout) {
        long returnValue = (long) initialTimeout + (long) ((initialTimeout * backOffRate) * retryCount);
        return returnValue > maxTimeout ? maxTimeout : returnValue;
    }

    /**
     * Fixed rate 0.5, so each retry adds half the initial delay: 1000 at retry 2 gives 2000.
     */
    public static long getNextBackOff(int initialTimeout, int retryCount, long maxTimeout) {
        return getNextBackOff(initialTimeout, 0.5f, retryCount, maxTimeout);
    }

    /**
     * Reads the whole body into memory without closing the stream; a response with no entity
     * causes NullPointerException.
     */
    public static byte[] getResponse(HttpResponse response) throws IOException {
        return ByteStreams.toByteArray(response.getEntity().getContent());
    }

    /**
     * The parser is chosen by exact class (String, JSONObject, JSONArray or byte[]); any other
     * class returns null. The finally block consumes the entity in every case, parse failures
     * included, so the connection is released and the body cannot be read again.
     */
    public static <V> V getResponseAs(HttpResponse response, Class<V> returnTypeClass) throws Exception {
        try {
            if (String.class.equals(returnTypeClass)) {
                return (V) getResponseAsString(response);
            }
            else if (JSONObject.class.equals(returnTypeClass)) {
                return (V) new JSONObject(response.getEntity().getContent());
            }
            else if (JSONArray.class.equals(returnTypeClass)) {
                return (V) new JSONArray(response.getEntity().getContent());
            }
            else if (byte[].class.equals(returnTypeClass)) {
                return (V)getResponse(response);
            }
            return null;
        }
        finally {
            EntityUtils.consumeQuietly(response.getEntity());
        }
    }

    public static String getResponseAsString(HttpResponse response) throws IOException {
        // The body is decoded with the Content-Type charset, or the platform default charset when
        // none is declared.
        ContentType contentType = ContentType.getLenient(response.getEntity());
        Charset charset = contentType != null && contentType.getCharset() != null ? contentType.getCharset() : Charset.defaultCharset();
        // The reader is not closed here; getResponseAs consumes the entity afterwards, and other
        // callers must do so themselves.
        return CharStreams.toString(new InputStreamReader(response.getEntity().getContent(), charset));
    }

    public static boolean isCreated(HttpResponse response) {
        int statusCode = response.getStatusLine().getStatusCode();
        return statusCode == 201;
    }

    public static boolean isSuccess(HttpResponse response) {
        // Only exactly 200 counts, so 201 or 204 return false; isSuccessRange accepts any 2xx.
        return getStatus(response) == 200;
    }

    public static int getStatus(HttpResponse response) {
        return response.getStatusLine().getStatusCode();
    }

    public static boolean isSuccessRange(HttpResponse response) {
        int statusCode = response.getStatusLine().getStatusCode();
        return statusCode >= 200 && statusCode <= 299;
    }
    
    /**
     * Lets an optional module class adjust both builders before the client is built, by calling
     * its static moduleSpecificOverride. A missing class is logged at INFO, reflective failures
     * are logged without stopping startup, and anything else propagates out of the static
     * initializer.
     */
    private static void builderModCallback(RequestConfig.Builder requestConfigBuilder, HttpClientBuilder httpClientBuilder) {
        try {
            Class<Object> clazz = ReflectionUtil.getClassWithoutInit("com.zoho.logs.module.LogsModuleManager");
            // getMethod matches parameter types exactly, so the target must declare these concrete
            // builder classes.
            Method m = clazz.getMethod("moduleSpecificOverride", requestConfigBuilder.getClass(), httpClientBuilder.getClass());
            m.invoke(null, requestConfigBuilder, httpClientBuilder);
        }
        catch (ClassNotFoundException cnfe) {
            LOGGER.log(Level.INFO, "Exception during builder mod callback {0}", new Object[]{cnfe});
        }
        catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            LOGGER.log(Level.INFO, "Exception during builder mod callback", e);
        }
    }

    /**
     * Creates the class named by ISC_INTERCEPTOR_NAME through its public no-argument constructor;
     * returns null when the class is absent (INFO) or construction fails (SEVERE).
     */
    public static HttpRequestInterceptor getISCSignatureInterceptor() {
        try {
            Class<? extends HttpRequestInterceptor> dcCommInterceptorClass = ReflectionUtil.<HttpRequestInterceptor>getClassWithoutInit(ISC_INTERCEPTOR_NAME);
            return dcCommInterceptorClass.newInstance();
        }
        catch (ClassNotFoundException cnfe) {
            LOGGER.log(Level.INFO, "Exception in loading dc comm interceptor {0}", new Object[]{cnfe});
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in loading dc comm interceptor", e);
        }
        return null;
    }
    
    /**
     * Same loading steps for PROXY_REQUEST_INTERCEPTOR_NAME, with the same log texts.
     */
    private static HttpRequestInterceptor getProxyRequestInterceptor() {
        try {
            Class<? extends HttpRequestInterceptor> dcCommInterceptorClass = ReflectionUtil.<HttpRequestInterceptor>getClassWithoutInit(PROXY_REQUEST_INTERCEPTOR_NAME);
            return dcCommInterceptorClass.newInstance();
        }
        catch (ClassNotFoundException cnfe) {
            LOGGER.log(Level.INFO, "Exception in loading dc comm interceptor {0}", new Object[]{cnfe});
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in loading dc comm interceptor", e);
        }
        return null;
    }
    
    /**
     * Puts INSTANCE into the fluent Executor's static CLIENT field so code relying on the fluent
     * default client uses this pool, then closes the client that the swap returns. Any failure is
     * only logged as a warning.
     */
    private static void replaceDefaultClient() {
        try {
            Field clientField = ReflectionUtil.getField(Executor.class, "CLIENT");
            CloseableHttpClient client = (CloseableHttpClient) ReflectionUtil.getAndSetPrivateFinalField(null, clientField, INSTANCE);
            client.close();
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while replacing default HttpClient in Fluent Executor", e);
        }
    }
}

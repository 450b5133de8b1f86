/*
 * Sends the agent's HTTP requests to the log server and picks each endpoint path and authorization
 * header from the configured authentication mechanism. UrlType works out the base domain. External
 * agents always use the configured "zlogs.domain". Other agents use a dynamic domain, taken from
 * the dynamic config or fetched once from getAgentDomain.zl the first time NEW_GET_CONFIG is
 * resolved. execute adds the version header and credentials, and keeps an OAuth access token in
 * static fields until just before it expires. All enum constants share this static state, and
 * processNotification syncs it when the config changes.
 */
package com.zoho.logs.logclient.v2;

import static com.zoho.logs.logclient.v2.config.AgentConfigManager.AGENT_CONFIG;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.common.util.http.ConnectionUtil;
import com.zoho.logs.common.util.oauth.OAuth2Util;
import com.zoho.logs.logclient.LogClientUtil;
import com.zoho.logs.logclient.containers.IPAddressAndPort;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.config.ConfigNotifier;
import com.zoho.logs.shaded.com.google.common.io.ByteStreams;
import com.zoho.logs.shaded.org.apache.http.HttpResponse;
import com.zoho.logs.shaded.org.apache.http.NoHttpResponseException;
import com.zoho.logs.shaded.org.apache.http.client.methods.HttpGet;
import com.zoho.logs.shaded.org.apache.http.client.methods.HttpRequestBase;
import com.zoho.logs.shaded.org.apache.http.client.protocol.HttpClientContext;
import com.zoho.logs.shaded.org.apache.http.client.utils.URIBuilder;
import com.zoho.logs.shaded.org.apache.http.conn.ConnectTimeoutException;
import com.zoho.logs.shaded.org.apache.http.protocol.HttpContext;
import com.zoho.logs.shaded.org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

public class AgentConnectionUtil extends ConfigNotifier {

  /**
   * Cached OAuth token; getAccessToken treats null or empty as missing and fetches a new one.
   */
  private static String accessToken = null;

  /**
   * When set, this domain wins over initialZlogsDomainURI. It is filled from the dynamic config,
   * the getAgentDomain.zl fetch, setZlogsDomainURI or processNotification.
   */
  private static URI dynamicZlogsDomainURI = null;
  private static URI initialZlogsDomainURI = null;
  /**
   * Set before the domain fetch is tried, so a fetch that throws is still not tried again by later
   * NEW_GET_CONFIG lookups.
   */
  private static boolean isdynamicZlogsDomainFetched = false;

  /**
   * Epoch millis after which the cached token counts as expired; the starting value of 0 forces a
   * fetch on first use.
   */
  private static long expiresBy = 0L;

  /**
   * Set when a fetched domain differs from the dynamic domain already known; processNotification
   * clears existing sources and resets it.
   */
  private static boolean logSourceNeedToBeCleared = false;

  private static final Logger LOGGER = Logger.getLogger(AgentConnectionUtil.class.getName());

  static {
    // Building one instance at class load is what subscribes this class to config notifications;
    // the instance itself is not kept.
    new AgentConnectionUtil();
  }

  private AgentConnectionUtil() {
    // External agents never subscribe, so notifications never change their domain state.
    if (!AGENT_CONFIG.getBoolean("is.external")) {
      subscribeForNotification();
    }
  }

  /**
   * Each constant holds four endpoint paths, one per authentication mechanism, and getPath picks
   * one at call time.
   */
  public enum UrlType {
    GET_CONFIG("getConfigurationByISC.zl", "getConfigurationByToken.zl", "getConfigurationInternal.zl", "getConfigurationByApiKey.zl"),
    UPDATE_INCOMING_RATE("updateIncomingRateByISC.zl", "updateIncomingRateByToken.zl", "updateIncomingRateInternal.zl", "updateIncomingRateByApiKey.zl"),
    UPDATE_THROTTLING_HISTORY("updateThrottlingHistoryByISC.zl", "updateThrottlingHistoryByToken.zl", "updateThrottlingHistoryInternal.zl", "updateThrottlingHistoryByApiKey.zl"),
    FILE_UPLOAD("uploadAgentByISC.zl", "uploadAgentByToken.zl", "uploadAgentInternal.zl", "uploadAgentByApiKey.zl"),
    METRICS_UPDATE("uploadAgentMetricsByISC.zl", "uploadAgentMetricsByToken.zl", "uploadAgentMetricsInternal.zl", "uploadAgentMetricsByApiKey.zl"),
    UPDATE_TOP_RATE_MESSAGES("updateTopRateMessagesByISC.zl", "updateTopRateMessagesByToken.zl", "updateTopRateMessagesInternal.zl", "updateTopRateMessagesByApiKey.zl"),
    HTTP_API("httplogapiByISC", "httplogapiByToken", "httplogapiInternal", "httplogapiByApiKey"),
    NEW_GET_CONFIG("getAgentConfigurationByISC.zl", "getAgentConfigurationByToken.zl", "getAgentConfigurationInternal.zl", "getAgentConfigurationByApiKey.zl");

    private final String iscPath, tokenPath, internalPath, apiKey;

    UrlType(String iscPath, String tokenPath, String internalPath, String apiKey) {
      this.iscPath = validate(iscPath);
      this.tokenPath = validate(tokenPath);
      this.internalPath = validate(internalPath);
      this.apiKey = validate(apiKey);
    }

    /**
     * Adds a leading slash when it is missing, e.g. "getConfigurationByISC.zl" becomes
     * "/getConfigurationByISC.zl".
     */
    private static String validate(String path) {
      if (path.charAt(0) != '/') {
        return '/' + path;
      }
      return path;
    }

    /**
     * The initial domain is parsed from config only once. The dynamic domain is seeded from the
     * dynamic config only while it is still null; after that it changes through
     * processNotification or the fetch.
     */
    private static void initZlogsDomainURIIfNeeded() throws IOException, URISyntaxException {
      if (initialZlogsDomainURI == null) {
        String domain = AGENT_CONFIG.getString("zlogs.domain");
        initialZlogsDomainURI = new URI(domain);
      }
      if (dynamicZlogsDomainURI == null && AgentConfigManager.getAgentDynamicConfig() != null && !StringUtil.isEmpty(AgentConfigManager.getAgentDynamicConfig().logserverDomain)) {
        dynamicZlogsDomainURI = new URI(AgentConfigManager.getAgentDynamicConfig().logserverDomain);
      }
    }

    private URI getZlogsDomainURI() throws IOException {
      try {
        initZlogsDomainURIIfNeeded();
        if (AGENT_CONFIG.getBoolean("is.external")) {
          //will not use logAgent domain in External agent
          return initialZlogsDomainURI;
        }
        // Fetch new agent domain only for NEW_GET_CONFIG (suffix - getAgentConfiguration), once
        if (this.equals(NEW_GET_CONFIG) && !isdynamicZlogsDomainFetched) {
          // Marked before the fetch runs. An IOException from getHttpsDomain leaves the flag set
          // and passes out to the caller, because only URISyntaxException is caught below.
          isdynamicZlogsDomainFetched = true;
          URI newDynamicURI = new URI(getHttpsDomain(initialZlogsDomainURI));
          // A first fetch with no earlier dynamic domain never sets the clearing flag; only a real
          // change of domain does.
          if (dynamicZlogsDomainURI != null && !newDynamicURI.toString().equals(dynamicZlogsDomainURI.toString())) {
            LOGGER.log(Level.INFO, "Old domain {0}, - new Domain {1}", new Object[]{dynamicZlogsDomainURI.toString(), newDynamicURI.toString()});
            logSourceNeedToBeCleared = true;
          }
          dynamicZlogsDomainURI = newDynamicURI;
        }
      } catch (URISyntaxException exp) {
        LOGGER.log(Level.SEVERE, "EXception while fetching agent domain", exp);
      }
      // Falls back to the configured domain when no dynamic domain has been set or parsed.
      return dynamicZlogsDomainURI != null ? dynamicZlogsDomainURI : initialZlogsDomainURI;
    }

    /**
     * Sends a GET to /getAgentDomain.zl on the initial domain's scheme, host and port. It goes
     * through execute, so it carries the same auth headers as other calls, and it returns
     * result.validDomain from the JSON body.
     */
    private static String getHttpsDomain(URI httpDomain) throws IOException, URISyntaxException {
      URIBuilder builder = new URIBuilder();
      builder.setScheme(httpDomain.getScheme());
      builder.setHost(httpDomain.getHost());
      builder.setPort(httpDomain.getPort());
      builder.setPath("/getAgentDomain.zl");
      HttpGet httpGet = new HttpGet(builder.toString());
      HttpResponse response = execute(httpGet);
      if (ConnectionUtil.isSuccess(response)) {
        try {
          byte[] responseBytes = ByteStreams.toByteArray(response.getEntity().getContent());
          return new JSONObject(responseBytes).getJSONObject("result").getString("validDomain");
        } catch (Exception exp) {
          throw new IOException(exp);
        }
      } else {
        // Reads out the error body before throwing so the connection can be reused.
        EntityUtils.consumeQuietly(response.getEntity());
        throw new IOException("Error get response " + response.getStatusLine().getStatusCode() + "from server");
      }
    }

    /**
     * Overwrites only scheme, host, port and path; any query the caller already put on the builder
     * is kept.
     */
    public void fillDomainAndPath(URIBuilder uriBuilder) throws IOException {
      URI uri = getZlogsDomainURI();
      uriBuilder.setScheme(uri.getScheme());
      uriBuilder.setHost(uri.getHost());
      uriBuilder.setPort(uri.getPort());
      uriBuilder.setPath(getPath());
    }

    public String getUrl() throws IOException {
      URI uri = getZlogsDomainURI();
      // The domain's own path, if any, is replaced by the endpoint path.
      return new URIBuilder(uri).setPath(getPath()).toString();
    }

    /**
     * Builds a plain http URL from the given address. It returns null instead of throwing if the
     * address does not parse.
     */
    public String getUrl(IPAddressAndPort ipToUpload) {
      URI ipPortURI = null;
      try {
        ipPortURI = new URI("http://" + ipToUpload.ip + ":" + ipToUpload.port);
      } catch (Exception exp) {
        LOGGER.log(Level.WARNING, "Exception while creating url", exp);
        return null;
      }
      return new URIBuilder(ipPortURI).setPath(getPath()).toString();
    }

    private String getPath() {
      AgentConfig.AuthMechanism authMechanism = AGENT_CONFIG.getEnum("authentication.mechanism", AgentConfig.AuthMechanism.class);
      // Any mechanism not listed gives a null path.
      switch (authMechanism) {
        case NONE:
          return internalPath;
        case ISC_SIGN:
          return iscPath;
        case API_TOKEN:
          return tokenPath;
        case API_KEY:
          return apiKey;
        default:
          return null;
      }
    }

    /**
     * Declared to throw, but every failure is logged and returned as null.
     */
    public String getUrl(String fileUploadDomain) throws Exception {
      try {
        URI uri = new URI(fileUploadDomain);
        return new URIBuilder(uri).setPath(getPath()).toString();
      } catch (Exception exp) {
        LOGGER.log(Level.WARNING, "Exception while creating url", exp);
        return null;
      }
    }
  }

  /**
   * A fresh context per call, so the signing attribute set below never leaks between requests.
   */
  public static HttpResponse execute(HttpRequestBase request) throws IOException {
    return execute(request, HttpClientContext.create());
  }

  /**
   * The version header is added on every request. Only one auth method is applied, chosen by
   * "authentication.mechanism"; NONE adds no credentials.
   */
  public static HttpResponse execute(HttpRequestBase request, HttpContext context) throws IOException {
    request.addHeader("LogAgentVersion", LogClientUtil.getAgentMilestone());
    AgentConfig.AuthMechanism authMechanism = AGENT_CONFIG.getEnum("authentication.mechanism", AgentConfig.AuthMechanism.class);
    if (authMechanism == AgentConfig.AuthMechanism.ISC_SIGN) {
      // ISC signing adds no header here; it marks the context, which is handed on to
      // ConnectionUtil.execute.
      context.setAttribute("com.zoho.logs.need.isc.signature", true);
    } else if (authMechanism == AgentConfig.AuthMechanism.API_TOKEN) {
      // If the token fetch fails, getAccessToken returns null and the request is not sent.
      String token = getAccessToken();
      if (token == null) {
        throw new IOException("Unable to get access token");
      }
      request.addHeader("Authorization", "Zoho-oauthtoken " + token);
    } else if (authMechanism == AgentConfig.AuthMechanism.API_KEY) {
      // getApiKey throws when no key is configured, so such a request is never sent.
      request.addHeader("Authorization", "Zoho-enczapikey " + getApiKey());
    }
    return ConnectionUtil.execute(request, context);
  }

  /**
   * Fetches a new token when the cached one is empty or now >= expiresBy. Any failure, including
   * missing credentials, is logged and returns null, and the old cached values stay.
   */
  private static String getAccessToken() {
    try {
      if (StringUtil.isEmpty(accessToken) || DateUtil.getCurrentTimeMillis() >= expiresBy) {
        validateApiTokenCredentials();
        Tuple<String, Long> accessTokenTuple = OAuth2Util.getAccessToken(AGENT_CONFIG.getString("api.client.id"),
                AGENT_CONFIG.getString("api.client.secret"), AGENT_CONFIG.getString("api.refresh.token"),
                AGENT_CONFIG.getString("iam.domain"));
        accessToken = accessTokenTuple.t1();
        // The lifetime is used as milliseconds and cut by 500, e.g. now 10,000 and lifetime
        // 3,600,000 give 3,609,500, so renewal starts 500 ms early.
        expiresBy = DateUtil.getCurrentTimeMillis() + accessTokenTuple.t2() - 500;
      }
      return accessToken;
    } catch (Exception exp) {
      LOGGER.log(Level.SEVERE, "Exception while getting Access Token", exp);
      return null;
    }
  }
  
  private static String getApiKey() throws IOException{
    if(StringUtil.isEmpty(AGENT_CONFIG.getString("api.key"))){
      LOGGER.log(Level.SEVERE,"Api Key is not configured. Kindly configure Api Key in logging.properties file.");
      throw new IOException("Api key not configured");
    }
    return AGENT_CONFIG.getString("api.key");
  }

  @Override
  protected boolean processNotification() {
    if (logSourceNeedToBeCleared) {
      AgentConfigManager.clearExistingSources();
      logSourceNeedToBeCleared = false;
    }
    if (AgentConfigManager.getAgentDynamicConfig() != null) {
      if (StringUtil.isEmpty(AgentConfigManager.getAgentDynamicConfig().logserverDomain)) {
        dynamicZlogsDomainURI = null;
      } else if (dynamicZlogsDomainURI == null || !dynamicZlogsDomainURI.toString().equals(AgentConfigManager.getAgentDynamicConfig().logserverDomain)) {
        try {
          dynamicZlogsDomainURI = new URI(AgentConfigManager.getAgentDynamicConfig().logserverDomain);
        } catch (URISyntaxException exp) {
          LOGGER.log(Level.SEVERE, "Invalid logserver domain in dynamic config", exp);
        }
      }
    }
    return true;
  }

  /**
   * Matches by exception type plus message text, and a null message never matches. The first case
   * needs the exact text, the rest a substring. Because instanceof takes subclasses, a
   * ConnectException whose message has "Broken pipe" also matches through the SocketException
   * case.
   */
  public static boolean isKnownException(Exception exp) {
    if ((exp instanceof IOException && exp.getMessage() != null && exp.getMessage().equals("Unable to process this request, retry after some time"))
            || (exp instanceof ConnectException && exp.getMessage() != null && exp.getMessage().contains("Connection refused"))
            || (exp instanceof SSLException && exp.getMessage() != null && exp.getMessage().contains("Connection reset"))
            || (exp instanceof NoHttpResponseException && exp.getMessage() != null && exp.getMessage().contains("The target server failed to respond"))
            || (exp instanceof SSLHandshakeException && exp.getMessage() != null && exp.getMessage().contains("Remote host terminated the handshake"))
            || (exp instanceof ConnectTimeoutException && exp.getMessage() != null && exp.getMessage().contains("Read timed out"))
            || (exp instanceof SocketTimeoutException && exp.getMessage() != null && exp.getMessage().contains("Read timed out"))
            || (exp instanceof SocketException && exp.getMessage() != null && exp.getMessage().contains("Broken pipe"))
            || (exp instanceof NoRouteToHostException && exp.getMessage() != null && exp.getMessage().contains("No route to host"))
            || (exp instanceof UnknownHostException && exp.getMessage() != null && exp.getMessage().contains("Name or service not known"))
            ) {
      return true;
    }
    return false;
  }

  /**
   * Marking the domain as fetched stops NEW_GET_CONFIG from fetching over it, though
   * processNotification can still replace it.
   */
  public static void setZlogsDomainURI(URI zlogsDomainURI) {
    dynamicZlogsDomainURI = zlogsDomainURI;
    isdynamicZlogsDomainFetched = true;
  }

  /**
   * All four OAuth settings must be non-empty before a token request is tried.
   */
  private static void validateApiTokenCredentials() throws IOException {
    if (StringUtil.isEmpty(AGENT_CONFIG.getString("api.client.id"))
            || StringUtil.isEmpty(AGENT_CONFIG.getString("api.client.secret"))
            || StringUtil.isEmpty(AGENT_CONFIG.getString("api.refresh.token")) || StringUtil.isEmpty(AGENT_CONFIG.getString("iam.domain"))) {
      throw new IOException("API Token credentials not configured properly.");
    }
  }

}

/*
 * Holds the agent's settings: one static ConfigDef declares every key with its type, its default
 * and an optional validator. Each AgentConfig is built from a map of originals and handed to
 * AbstractConfig together with that definition. Two of the enums turn a setting's value into
 * behaviour. TransportMechanism picks the Target that delivers logs for one
 * project/service/log-type key and the queue that feeds it, and CompressionType wraps an output
 * stream and names the file extension. Disk-file targets also read rotation settings for each log
 * type from AgentConfigManager.
 */
package com.zoho.logs.logclient.v2.config;

import com.zoho.logs.common.config.AbstractConfig;
import com.zoho.logs.common.config.ConfigDef;
import com.zoho.logs.common.config.ConfigValidator;
import com.zoho.logs.common.config.Type;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.listener.LogListener;
import com.zoho.logs.logclient.v2.listener.NoOPLogListener;
import com.zoho.logs.logclient.v2.queue.LBQueue;
import com.zoho.logs.logclient.v2.queue.LogQueue;
import com.zoho.logs.logclient.v2.queue.PassThroughQueue;
import com.zoho.logs.logclient.v2.target.DiskFileTarget;
import com.zoho.logs.logclient.v2.target.HttpTarget;
import com.zoho.logs.logclient.v2.target.KafkaSyncTarget;
import com.zoho.logs.logclient.v2.target.KafkaTarget;
import com.zoho.logs.logclient.v2.target.MemoryFileTarget;
import com.zoho.logs.logclient.v2.target.Target;
import com.zoho.logs.logclient.v2.target.UDPTarget;
import com.zoho.logs.shaded.com.github.luben.zstd.ZstdOutputStream;
import com.zoho.logs.shaded.net.jpountz.lz4.LZ4BlockOutputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

public class AgentConfig extends AbstractConfig {
  /**
   * Passed to AbstractConfig together with "override." in the constructor; the key names below are
   * defined without it.
   */
  private static final String PREFIX = "com.zoho.logs.config.";

  public static final String PROJECT_NAME_CONFIG = "project.name";

  public static final String SERVICE_NAME_CONFIG = "service.name";

  public static final String LOCAL_LOGGING_CONFIG = "local.logging";

  public static final String THROTTLED_LOGS_LOCAL_LOGGING_CONFIG = "throttled.logs.local.logging";

  public static final String DEV_ACCOUNT_REGEX_CONFIG = "dev.account.regex";

  public static final String AUTHENTICATION_MECHANISM_CONFIG = "authentication.mechanism";

  public static final String ZLOGS_DOMAIN_CONFIG = "zlogs.domain";

  public static final String TRANSPORT_MECHANISM_CONFIG = "transport.mechanism";

  public static final String COMPRESSION_TYPE_CONFIG = "compression.type";

  public static final String QUEUE_THRESHOLD_PERCENTAGE = "queue.threshold.percentage";

  public static final String QUEUE_SIZE = "queue.size";

  public static final String AGENT_EXECUTOR_SIZE = "agent.executor.size";

  public static final String SEND_AGENT_LOGS_CONFIG = "send.agent.logs";

  public static final String LOG_LISTENER_ALL_CONFIG = "log.listener.all";

  public static final String LOG_LISTENER_TRUNCATE_CONFIG = "log.listener.truncate";

  public static final String LOGS_DIR_CONFIG = "logs.directory";

  public static final String LOCAL_LOGGING_LIMIT_MB_CONFIG = "local.logging.limit.mb";

  public static final String LOCAL_LOGGING_COUNT_CONFIG = "local.logging.count";

  public static final String LOCAL_LOGGING_APPEND_CONFIG = "local.logging.append";

  public static final String LOCAL_LOGGING_HEADER_CONFIG = "local.logging.header";

  public static final String LOCAL_LOGGING_LOG_EXTRFIELDS = "local.logging.extrafields";

  public static final String IS_EXTERNAL_CONFIG = "is.external";

  public static final String IAM_DOMAIN = "iam.domain";

  public static final String API_TOKEN_CONFIG_CLIENT_ID = "api.client.id";

  public static final String API_TOKEN_CONFIG_CLIENT_SECRET = "api.client.secret";

  public static final String API_TOKEN_CONFIG = "api.refresh.token";

  public static final String CONFIG_REFRESH = "config.refresh";

  public static final String DISK_THRESHOLD_PERCENTAGE = "disk.threshold.percentage";

  public static final String NUMBER_OF_FILE_UPLOADS_PER_SCHEDULE = "upload.files.count";

  public static final String FILE_ROTATION_SIZE_MB = "file.rotation.size.mb";

  public static final String FILE_ROTATION_TIME_MINUTES = "file.rotation.time.minutes";

  public static final String BUILD_VERSION_FILE_PATH = "build.version.path";

  public static final String BUILD_NAME = "build.name";

  public static final String MILESTONE_VERSION_FILE_PATH = "milestone.version.path";

  public static final String MILESTONE_NAME = "milestone.name";

  public static final String GC_LOGGING_ENABLED = "logtype.gc.enabled";

  public static final String MAX_NUMBER_OF_KEY = "metrics.max.number.key";

  public static final String MAX_NUMBER_OF_COUNTER = "metrics.max.number.multilevelcounter.count";

  public static final String NO_PROXY = "noproxy";

  public static final String DC_MODE = "dc.mode";

  public static final String LOG_LINE_NO_ENABLED = "log.lineno.enabled";

  public static final String UDP_TARGET_HOST = "target.udp.host";

  public static final String UDP_TARGET_PORT = "target.udp.port";

  public static final String ZLOGSAGENT_ENABLED = "zlogsagent.enabled";

  public static final String ISU_MIGRATION_ENABLED = "isu.migration.enabled";

  public static final String API_KEY_CONFIG = "api.key";

  public enum AuthMechanism {
    NONE, ISC_SIGN, API_TOKEN, API_KEY;
  }

  public enum CompressionType {
    NONE, LZ4, ZSTD, GZIP;

    /**
     * NONE gives "bin"; the other constants append their lower-case name, so ZSTD gives "bin.zstd"
     * and GZIP gives "bin.gzip".
     */
    public String getExtension() {
      if ( this == NONE ) {
        return "bin";
      }
      return "bin." + getName();
    }

    public String getName() {
      return name().toLowerCase();
    }

    /**
     * Every case layers a new stream over targetStream, compressing or, for NONE, only buffering;
     * bytes held in the wrapper reach targetStream only on flush or close.
     */
    public OutputStream wrapOutputStream(final OutputStream targetStream) throws IOException {
      switch (this) {
        case NONE:
          return new BufferedOutputStream(targetStream);
        case LZ4:
          return new LZ4BlockOutputStream(targetStream);
        case ZSTD:
          return new ZstdOutputStream(targetStream);
        case GZIP:
          return new GZIPOutputStream(targetStream);
        default:
          // Reached only if a constant is added without a matching case here.
          throw new IllegalArgumentException();
      }
    }
  }

  public enum TransportMechanism {
    UDP, KAFKA, KAFKA_SYNC, FILE_DISK, FILE_DISK_SYNC, FILE_MEMORY, FILE_MEMORY_SYNC, HTTP, HTTP_SYNC;

    public LogQueue<ZLMap> getQueue(final ProjectServiceLogTypeNames idKey, final Target target) {
      // synchronous mechanisms hand logs straight to the target without buffering
      if ( this == UDP || this == KAFKA_SYNC || this == FILE_MEMORY_SYNC || this == FILE_DISK_SYNC || this == HTTP_SYNC ) {
        // UDP is grouped with the _SYNC mechanisms and gets a pass-through queue bound to the
        // target; every other mechanism gets an LBQueue built from the key alone, without the
        // target.
        return new PassThroughQueue(target);
      } else {
        return new LBQueue<>(idKey);
      }
    }

    public Tuple<LogQueue<ZLMap>, Target> getQueueAndTarget(final ProjectServiceLogTypeNames idKey, final AgentConfig config) {
      // The target is built first because the pass-through queue needs it; the tuple returns both,
      // so the caller can reach the target even when the queue does not hold it.
      Target target = getTarget(idKey, config);
      LogQueue<ZLMap> queue = getQueue(idKey, target);
      return Tuple.newTuple(queue, target);
    }

    public Target getTarget(final ProjectServiceLogTypeNames idKey, final AgentConfig config) {
      switch (this) {
        case UDP:
          return new UDPTarget(idKey, config);
        case KAFKA:
          // Kafka target with a one-minute period.
          return new KafkaTarget(idKey, config, 1L, TimeUnit.MINUTES);
        case KAFKA_SYNC:
          return new KafkaSyncTarget(idKey, config);
        case FILE_DISK:
          // Rotation period and size come from AgentConfigManager for each log type, and the size
          // is converted from MB to bytes: 100 MB gives 104,857,600 bytes.
          return new DiskFileTarget(idKey, config, AgentConfigManager.getFileRotationMinutes(idKey.logTypeName), TimeUnit.MINUTES,
              AgentConfigManager.getFileRotationSizeInMB(idKey.logTypeName) * 1048576);
        case FILE_DISK_SYNC:
          // The sync file variants use the constructors without a TimeUnit and pass -1L in the
          // period position, with fixed sizes of 100 MiB for disk and 10 MiB for memory.
          return new DiskFileTarget(idKey, config, -1L, 100 * 1048576L);
        case FILE_MEMORY:
          // Fixed values: a 5-minute period and a 10 MiB (10,485,760-byte) size.
          return new MemoryFileTarget(idKey, config, 5L, TimeUnit.MINUTES, 10 * 1048576L);
        case FILE_MEMORY_SYNC:
          return new MemoryFileTarget(idKey, config, -1L, 10 * 1048576L);
        case HTTP:
          // Buffered HTTP uses a 5-second period and a 1 MiB size, and passes the same trailing 3
          // as HTTP_SYNC.
          return new HttpTarget(idKey, config, 5L, TimeUnit.SECONDS, 1048576L, 3);
        case HTTP_SYNC:
          // No timer: the pass-through queue rotates, so posts, after every log.
          return new HttpTarget(idKey, config, 3);
        default:
          throw new IllegalArgumentException();
      }
    }
  }

  /**
   * Shared by every instance and returned by getConfigs; filled once in the static block below.
   */
  private static final ConfigDef CONFIG;

  static {
    CONFIG = new ConfigDef();
    // Project and service names have no default, and the validator rejects empty strings.
    CONFIG.define(PROJECT_NAME_CONFIG, Type.STRING, ConfigDef.NO_DEFAULT_VALUE, new ConfigValidator.NonEmptyString());
    CONFIG.define(SERVICE_NAME_CONFIG, Type.STRING, ConfigDef.NO_DEFAULT_VALUE, new ConfigValidator.NonEmptyString());
    CONFIG.define(LOCAL_LOGGING_CONFIG, Type.BOOLEAN, false);
    CONFIG.define(DEV_ACCOUNT_REGEX_CONFIG, Type.STRING, "^[a-zA-Z0-9]*$", new ConfigValidator.NonEmptyString());
    // The disk threshold must be 30 to 90 and defaults to the top of that range.
    CONFIG.define(DISK_THRESHOLD_PERCENTAGE, Type.INT, 90, ConfigValidator.Range.between(30, 90));
    CONFIG.define(NUMBER_OF_FILE_UPLOADS_PER_SCHEDULE, Type.INT, 10, ConfigValidator.Range.between(0, 100));
    CONFIG.define(GC_LOGGING_ENABLED, Type.BOOLEAN, true);
    CONFIG.define(ZLOGS_DOMAIN_CONFIG, Type.STRING, "https://agent.collector.example", new ConfigValidator.ValidURI());
    // Stored as a string and validated by ValidEnum against TransportMechanism; the default is
    // KAFKA's name.
    CONFIG.define(TRANSPORT_MECHANISM_CONFIG, Type.STRING, TransportMechanism.KAFKA.name(), new ConfigValidator.ValidEnum(TransportMechanism.class), true, true);
    CONFIG.define(AUTHENTICATION_MECHANISM_CONFIG, Type.STRING, AuthMechanism.ISC_SIGN.name(), new ConfigValidator.ValidEnum(AuthMechanism.class));
    CONFIG.define(NO_PROXY, Type.BOOLEAN, true);
    CONFIG.define(COMPRESSION_TYPE_CONFIG, Type.STRING, CompressionType.NONE.name(), new ConfigValidator.ValidEnum(CompressionType.class), true, true);
    CONFIG.define(SEND_AGENT_LOGS_CONFIG, Type.BOOLEAN, true);
    CONFIG.define(QUEUE_THRESHOLD_PERCENTAGE, Type.INT, 50);
    // The queue size defaults to 30,000 and has no validator.
    CONFIG.define(QUEUE_SIZE, Type.INT, 30_000, null, true, false);
    // The listener must be a LogListener class and defaults to NoOPLogListener; the truncate
    // listener below has no default.
    CONFIG.define(LOG_LISTENER_ALL_CONFIG, Type.CLASS, NoOPLogListener.class, new ConfigValidator.ValidClass(LogListener.class), true, false);
    CONFIG.define(LOG_LISTENER_TRUNCATE_CONFIG, Type.CLASS, ConfigDef.NO_DEFAULT_VALUE, new ConfigValidator.ValidClass(LogListener.class), true, false);
    CONFIG.define(LOGS_DIR_CONFIG, Type.STRING, "../logs", new ConfigValidator.NonEmptyString());
    CONFIG.define(LOCAL_LOGGING_LIMIT_MB_CONFIG, Type.INT, 25, ConfigValidator.Range.between(1, 100));
    CONFIG.define(LOCAL_LOGGING_COUNT_CONFIG, Type.INT, 10, ConfigValidator.Range.between(1, 1000));
    CONFIG.define(LOCAL_LOGGING_APPEND_CONFIG, Type.BOOLEAN, false);
    CONFIG.define(LOCAL_LOGGING_HEADER_CONFIG, Type.STRING, "", null, true, false);
    CONFIG.define(LOCAL_LOGGING_LOG_EXTRFIELDS, Type.BOOLEAN, true, null, true, false);
    // Rotation size is allowed from 100 to 250 MB (default 100), and rotation time from 5 to 15
    // minutes (default 10).
    CONFIG.define(FILE_ROTATION_SIZE_MB, Type.INT, 100, ConfigValidator.Range.between(100, 250), true, false);
    CONFIG.define(FILE_ROTATION_TIME_MINUTES, Type.INT, 10, ConfigValidator.Range.between(5, 15), true, false);
    CONFIG.define(IS_EXTERNAL_CONFIG, Type.BOOLEAN, false);
    CONFIG.define(IAM_DOMAIN, Type.STRING, "");
    CONFIG.define(API_TOKEN_CONFIG_CLIENT_ID, Type.STRING, "");
    CONFIG.define(API_TOKEN_CONFIG_CLIENT_SECRET, Type.STRING, "");
    CONFIG.define(API_TOKEN_CONFIG, Type.STRING, "");
    CONFIG.define(CONFIG_REFRESH, Type.BOOLEAN, true);

    CONFIG.define(THROTTLED_LOGS_LOCAL_LOGGING_CONFIG, Type.BOOLEAN, false);
    CONFIG.define(AgentConfig.BUILD_VERSION_FILE_PATH, Type.STRING, "${user.home}/dad/AdventNet/Sas/tomcat/webapps/ROOT/WEB-INF/blog/version.txt");
    CONFIG.define(AgentConfig.BUILD_NAME, Type.STRING, "name");
    CONFIG.define(AgentConfig.MILESTONE_VERSION_FILE_PATH, Type.STRING, "${user.home}/dad/AdventNet/Sas/tomcat/webapps/ROOT/WEB-INF/blog/version.txt");
    CONFIG.define(AgentConfig.MILESTONE_NAME, Type.STRING, "mval");
    // These three keys default to null.
    CONFIG.define(AgentConfig.MAX_NUMBER_OF_KEY, Type.INT, null);
    CONFIG.define(AgentConfig.MAX_NUMBER_OF_COUNTER, Type.INT, null);
    CONFIG.define(AgentConfig.DC_MODE, Type.INT, null);
    // The default depends on the running JDK and is computed once, when the class loads.
    CONFIG.define(LOG_LINE_NO_ENABLED, Type.BOOLEAN, getDefultForApplicationLineNoEnable());
    // The executor size accepts 3 to 10 and defaults to 4.
    CONFIG.define(AGENT_EXECUTOR_SIZE, Type.INT, 4, ConfigValidator.Range.between(3, 10));

    CONFIG.define(UDP_TARGET_HOST, Type.STRING, "udp-collector.example");
    CONFIG.define(UDP_TARGET_PORT, Type.INT, 10003);
    CONFIG.define(ISU_MIGRATION_ENABLED, Type.BOOLEAN, false);
    CONFIG.define(ZLOGSAGENT_ENABLED, Type.BOOLEAN, true);
    CONFIG.define(API_KEY_CONFIG, Type.STRING, "");
  }

  private static boolean getDefultForApplicationLineNoEnable() {
    try {
      // JDK 8 or 9 gives true, and JDK 11 or 17 gives false; a failure while reading the version
      // also gives true.
      if ( CommonUtil.getJDKVersion() <= 9 ) {
        return true;
      } else {
        return false;
      }
    } catch (Exception e) {
      return true;
    }
  }

  public AgentConfig(final Map<String, ?> originals) {
    // Every instance shares the same static definition; only the originals differ.
    super(CONFIG, originals, PREFIX, "override.");
  }

  public static ConfigDef getConfigs() {
    return CONFIG;
  }

  public static boolean isLogLineNumberEnabled() {
    // Reads the shared AgentConfigManager.AGENT_CONFIG instance rather than any particular
    // AgentConfig, so that field must be set before this is called.
    return AgentConfigManager.AGENT_CONFIG.getBoolean(LOG_LINE_NO_ENABLED);
  }
}

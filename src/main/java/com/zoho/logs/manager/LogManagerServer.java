package com.zoho.logs.manager;

import com.zoho.logs.common.format.FormatAPI;
import com.zoho.logs.common.metrics.MessageMetrics;
import com.zoho.logs.common.util.LogSource;
import com.zoho.logs.manager.communication.ListenOnAPort;
import com.zoho.logs.manager.communication.LogConnectionHandler;
import com.zoho.logs.manager.communication.PortOptions;
import com.zoho.logs.manager.communication.buffer.allocator.AdaptiveBufferSizeAllocator;
import com.zoho.logs.manager.executor.LogManagerWriterDelegator;
import com.zoho.logs.manager.executor.LogManagerWriterExecutor;
import com.zoho.logs.manager.executor.ThreadBasedLMWriterFactoryImpl;
import com.zoho.logs.manager.queue.QueueFactory;
import com.zoho.logs.manager.queue.QueueManager;
import com.zoho.logs.manager.queue.mmap.MMapQueueMetaDataStatsTimerTask;
import com.zoho.logs.manager.queue.mmap.MMapQueueMonitorTimerTask;
import com.zoho.logs.manager.queue.mmap.MMapQueueWriteFlushTimerTask;
import com.zoho.logs.manager.retry.RetryController;

import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts the ingest server: TCP (header + length framed data), UDP datagrams and syslog over TCP,
 * each read into the log managers of the given logmanager YAML and written by its writers.
 * <p>
 * Arguments: {@code <logmanager.yaml> <tcpPort> <udpPort> <syslogTcpPort> <queueDir|-> [threads]}.
 * A queue dir turns on the MMAP queues (UDP needs them); "-" keeps every record in memory. threads
 * (default 2) is the worker count of the TCP port and of the syslog port.
 */
public class LogManagerServer {

	private static final Logger LOGGER = Logger.getLogger(LogManagerServer.class.getName());

	public static void main(String[] args) throws Exception {
		if (args.length < 5) {
			LOGGER.log(Level.WARNING, "USAGE arg should be ---> logmanager.yaml tcpPort udpPort syslogTcpPort queueDir|- [threads]");
			return;
		}
		String confPath = args[0];
		int threads = args.length > 5 ? Integer.parseInt(args[5]) : 2;

		LogManagerUtil.setLogManagerConfFilePath(confPath);
		if (!"-".equals(args[4])) {
			LogManagerUtil.setMMapQueueNeeded(true);
			QueueManager.setQueueDir(args[4]);
			QueueManager.initializeMMapQueue();
			Timer timer = new Timer("MMapQueueTimer", true);
			timer.schedule(MMapQueueWriteFlushTimerTask.getInstance(), 1000L, 1000L);
			timer.schedule(MMapQueueMonitorTimerTask.getInstance(), 60000L, 60000L);
			timer.schedule(MMapQueueMetaDataStatsTimerTask.getInstance(), 300000L, 300000L);
		}
		LogConnectionProcessor tcpProcessor = new MultiMasterConnectionProcessor(confPath, LOGGER);
		LogManagerUtil.setConnectionProcessor(tcpProcessor);
		LogManagerWriterDelegator delegator = LogManagerWriterDelegator.getLSMMWriterDelegatorInstance();
		// Each reading thread has its own MMAP queue and writer executor, both named by the thread's
		// trailing number: TCP workers 0..threads-1, syslog workers threads..2*threads-1, UDP boss -0.
		delegator.init(new ThreadBasedLMWriterFactoryImpl(1, 2 * threads, 0, delegator));
		RetryController.init(1, threads);
		// At a normal stop the writers finish their open files.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			for (LogManagerWriterExecutor executor : delegator.getWriterExecutorList().values()) {
				try {
					executor.stopRegisteredLogManager();
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "Unable to stop the log managers", e);
				}
			}
		}));

		listen(Integer.parseInt(args[1]), threads, 0, tcpProcessor);
		listen(Integer.parseInt(args[2]), 1, 0, new SyslogConnectionProcessor(confPath, LogConnectionHandler.DATA_TYPE_UDP));
		listen(Integer.parseInt(args[3]), threads, threads, new SyslogConnectionProcessor(confPath, LogConnectionHandler.DATA_TYPE_SYSLOGTCP));
		LOGGER.log(Level.INFO, "Log manager server started on ports {0}/tcp, {1}/udp, {2}/syslog-tcp", new Object[]{args[1], args[2], args[3]});
	}

	private static void listen(int port, int workers, int firstWorker, LogConnectionProcessor processor) throws Exception {
		PortOptions options = new PortOptions(port, workers, new LogConnectionHandler(processor),
				new AdaptiveBufferSizeAllocator(), false, false);
		new ListenOnAPort(options, 0, firstWorker).start(null);
	}

	/**
	 * UDP and syslog-over-TCP carry no header. UDP datagrams go to the MMAP queue of the boss
	 * thread, read back into the "syslog" log type with service, IP, account and org DUMMY; a
	 * syslog TCP connection gets the same log type with the sender's IP.
	 */
	static class SyslogConnectionProcessor implements LogConnectionProcessor {
		private final String confPath;
		private final int dataType;

		SyslogConnectionProcessor(String confPath, int dataType) {
			this.confPath = confPath;
			this.dataType = dataType;
		}

		@Override
		public LogManager getLogManager(LogHeaderConf headerConf, LogManagerProperties properties) throws Exception {
			headerConf = new LogHeaderConf();
			headerConf.setServiceName("DUMMY");
			headerConf.setAppIpAddress(properties.getLogChannel().getRemoteAddress().getAddress().getHostAddress());
			headerConf.setAccount("DUMMY");
			headerConf.setLogType("syslog");
			headerConf.setOrgId("DUMMY");
			headerConf.setHeader(null);
			headerConf.setLogFormat(FormatAPI.FORMAT.MIXED);
			headerConf.setSource(LogConnectionHandler.SOURCE_SYSLOGTCP);
			properties.setLogManagerConfPath(confPath);
			properties.setQueue(QueueFactory.getMMapQueue(headerConf));
			return LogManagerWriterDelegator.getLSMMWriterDelegatorInstance().handleTCPConnection("syslog", headerConf, properties);
		}

		@Override
		public int getDataType() {
			return dataType;
		}

		@Override
		public void postLogManagerCreationOperation(LogManager logManager) {
		}

		@Override
		public void markMessageMetrics(LogHeaderConf logHeaderConf, int size) {
			MessageMetrics.markMeter(1, size, LogSource.SYSLOG.getNumber());
		}

		@Override
		public LogManagerProperties getProperties(LogManagerProperties info, LogHeaderConf headerConf) {
			return info;
		}

		@Override
		public void deRegisterMMAPQueueLogManager(String logFileName) {
		}
	}
}

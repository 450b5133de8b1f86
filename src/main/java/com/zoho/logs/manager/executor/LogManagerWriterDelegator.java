/*
 * Routes new connections to writer executors. init asks the factory how many TCP and UDP executors
 * to pre-start, naming them "0", "1", … and "-0", "-1", …. Each connection then takes the
 * factory's next executor name, looks that executor up in the shared map, and registers a
 * LogManager on it. Two lazily created singletons exist, one for the log server and one flagged
 * for the agent. Every executor is created through one helper that passes that flag along. init
 * must run before any connection is handled, because routing calls the factory.
 */
package com.zoho.logs.manager.executor;

import com.zoho.logs.manager.LogHeaderConf;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.LogManagerProperties;
import com.zoho.logs.manager.LogManagerUtil;
import com.zoho.logs.manager.util.ServerIdentifier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * LogManagerWriterDelegator assigns tcp and udp connections to a LogManagerWriterExecutor.
 * On init it creates executors for the factory's tcp and udp thread counts, and based on the type of connection picks the respective executor from writerExecutorMap.
 */
public class LogManagerWriterDelegator {
	private static final Logger LOGGER=Logger.getLogger(LogManagerWriterDelegator.class.getName());
	
	private LogManagerWriterFactory writerFactory;
	/**
	 * Map of executorName to WriterExecutor.
	 */
	private Map<String,LogManagerWriterExecutor> writerExecutorMap=new ConcurrentHashMap<>();

	/**
	 * Set to true only by the agent singleton getter. It is forwarded to each executor created and
	 * to TCP connection properties.
	 */
	private boolean isAgentWriter=false;

	private static LogManagerWriterDelegator writerDelegatorLSMM = null; // LGS
	private static LogManagerWriterDelegator writerDelegatorLogAgent = null; // Agent

	/**
	 * Executors are started as soon as they are created. A factory reporting a count of zero or
	 * less, such as the dedicated factory with -1 and 0, pre-starts none in that loop.
	 */
	public void init(LogManagerWriterFactory writerFactoryImpl) {
		LOGGER.log(Level.INFO, "WriterFactory {0} initialised with no of threads TCP:{1} UDP:{2}",
				new Object[] { writerFactoryImpl.getClass(),
						writerFactoryImpl.getNumOfExecutorThreadsTCP(),
						writerFactoryImpl.getNumOfExecutorThreadForUDP()});
		writerFactory = writerFactoryImpl;
		for (int i = 0; i < writerFactory.getNumOfExecutorThreadsTCP(); i++) {
			createLogManagerWriterExecutor(String.valueOf(i));
		}

		for (int i = 0; i < writerFactory.getNumOfExecutorThreadForUDP(); i++) {
			createLogManagerWriterExecutor("-" + i);
		}
	}

	public LogManager handleTCPConnection(String logConfName, LogHeaderConf logHeaderConf,LogManagerProperties logManagerProperties) throws Exception {
		LogManagerWriterExecutor writerExecutor = getWriterExecutor(1,logHeaderConf.getUniqueKey());
		LOGGER.log(Level.INFO, "Executor: {0}",writerExecutor);
		LOGGER.log(Level.INFO, "New writerExecutor for key {0} is {1}",new Object[]{logHeaderConf.getUniqueKey(),writerExecutor.getExecutorName()});
		// The flag is set on the properties before registration so that the executor sees it when
		// it builds the LogManager.
		if (isAgentWriter) {
			logManagerProperties.setIsAgentWriter(true);
		}
		return writerExecutor.register(logConfName, logHeaderConf, logManagerProperties);
	}


	public LogManager handleUDPConnection(String logConfName, LogHeaderConf logHeaderConf,LogManagerProperties logManagerProperties) throws Exception {
		LogManagerWriterExecutor writerExecutor = getWriterExecutor(2,logHeaderConf.getUniqueKey());
		LOGGER.log(Level.INFO, "A stateless logmanager for writerExecutor for {0}.",writerExecutor.getExecutorName());
		return writerExecutor.registerStateless(logConfName, logHeaderConf, logManagerProperties);
	}

	/**
	 * The name is drawn first, so the factory counter advances even when an existing executor is
	 * reused. In multi-master mode without an MMAP queue, an executor already holding the key is
	 * used. Failing that, a dedicated factory starts a fresh executor under the drawn name. In
	 * every other case the executor comes from a lookup by name, and null is returned, only
	 * logged, when no executor has that name.
	 */
	private LogManagerWriterExecutor getWriterExecutor(int type, String uniqKey) {

		String nextExecutorName = writerFactory.getNextWriterExecutorName(type);

		if(ServerIdentifier.isMultiMaster() && !LogManagerUtil.isMMapQueueNeeded()) {
			LogManagerWriterExecutor writerExecutor = getExistingWriterExecutor(uniqKey);
			if(writerExecutor != null) {
				return writerExecutor;
			}else if(writerFactory instanceof DedicatedExecutorLMWriterFactoryImpl){
				return createLogManagerWriterExecutor(nextExecutorName);
			}
		}
		LOGGER.log(Level.FINER, "nextExecutorName {0}, writerExecutorMap:{1}",new Object[] {nextExecutorName,writerExecutorMap});
		LogManagerWriterExecutor writerExecutor = writerExecutorMap.get(nextExecutorName);

		if (writerExecutor == null) {
			LOGGER.log(Level.INFO, "nextExecutorName {0}, writerExecutorMap:{1}",new Object[] {nextExecutorName,writerExecutorMap});
		}
		return writerExecutor;
	}


	/**
	 * Linear scan over all executors; the first one reporting the key is returned, or null if none
	 * does.
	 */
	private LogManagerWriterExecutor getExistingWriterExecutor(String uniqKey) {

		for(Map.Entry<String, LogManagerWriterExecutor> entry : writerExecutorMap.entrySet()) {
			LogManagerWriterExecutor writerExecutor = entry.getValue();
			boolean contains = writerExecutor.containsLogManager(uniqKey);
			if(contains) {
				LOGGER.log(Level.INFO, "Existing writer executor obtained for {0} executor id:{1}",new Object[]{uniqKey,writerExecutor.getExecutorName()});
				return writerExecutor;
			}
		}
		return null;
	}


	/**
	 * The executor is put in the map, named and started, in that order. This makes it visible to
	 * lookups and statistics under its name.
	 */
	private LogManagerWriterExecutor createLogManagerWriterExecutor(String executorName) {
		LOGGER.log(Level.INFO, "Creating WriterExecutor {0}.",executorName);
		LogManagerWriterExecutor writerWorker = writerFactory.createLogManagerWriterExecutor(executorName,isAgentWriter);
		writerExecutorMap.put(executorName, writerWorker);
		writerWorker.setName(executorName);
		writerWorker.start();
		return writerWorker;
	}
	
	/**
	 * Returns the live map itself rather than a copy, so callers see later additions and removals.
	 */
	public Map<String, LogManagerWriterExecutor> getWriterExecutorList() {
		return writerExecutorMap;
	}

	public void removeWriterExecutor(LogManagerWriterExecutor executor){
		writerExecutorMap.remove(executor.getExecutorName());
	}

	/**
	 * Lazy creation, synchronized so that concurrent first calls share a single instance.
	 */
	public static synchronized LogManagerWriterDelegator getLSMMWriterDelegatorInstance() {
		if (writerDelegatorLSMM == null) {
			LOGGER.log(Level.INFO, "Creating an instance of LogManagerWriter Delegator");
			writerDelegatorLSMM = new LogManagerWriterDelegator();
		}
		return writerDelegatorLSMM;
	}


	/**
	 * The agent flag is set inside the synchronized getter before the instance is returned, so no
	 * caller receives the agent instance unflagged.
	 */
	public static synchronized LogManagerWriterDelegator getLogAgentWriterDelegatorInstance() {
		if (writerDelegatorLogAgent == null) {
			LOGGER.log(Level.INFO, "Creating an instance of LogManagerWriter Delegator for LogAgent");
			writerDelegatorLogAgent = new LogManagerWriterDelegator();
			writerDelegatorLogAgent.isAgentWriter=true;			
		}
		return writerDelegatorLogAgent;
	}

	public LogManagerWriterFactory getWriterFactory() {
		return writerFactory;
	}


	/**
	 * Finds the executor through the same routing as a TCP connection, so the factory's name
	 * counter advances here too. In multi-master mode without an MMAP queue, this resolves to the
	 * executor already holding the key.
	 */
	public void deRegisterMMAPQueueLogManager(String uniqKey) throws Exception {
		LogManagerWriterExecutor writerExecutor = getWriterExecutor(1,uniqKey);
		writerExecutor.removeMMAPQueueLogManager(uniqKey);
	}

}

/*
 * Keeps the log managers served by one writer executor in two maps keyed by unique key: one for
 * managers fed by the memory-mapped queue and one for LB-queue managers. Each executor pass calls
 * preRun, which expires idle connection-less managers and picks the manager for the record at the
 * head of the MMAP queue, creating one if needed. The executor then writes, and postRun sends
 * keep-alives and clears that pick. registerLogManager and handleClose use the same rule to choose
 * a map, so a manager is removed from the map it was put in.
 */
package com.zoho.logs.manager.executor;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.jsonorg.JSONException;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.LogManagerUtil;
import com.zoho.logs.manager.LogWriterRegistry;
import com.zoho.logs.manager.kafka.CommonMMOrServerConf;
import com.zoho.logs.manager.metrics.MMMetrics;
import com.zoho.logs.manager.queue.QueueFactory;
import com.zoho.logs.manager.queue.mmap.AbstractMMapQueue;
import com.zoho.logs.manager.util.ServerIdentifier;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class could also be used by Multi Master cleaner and agent partially
 *
 * If any members/method required to override on Agent or MM then add here
 *
 */
public class LogManagerWriterImpl implements LogManagerWriter
{
	private static final Logger LOGGER = Logger.getLogger(LogManagerWriterImpl.class.getName());

	protected Map<String, LogManager> logManagersLBQueue = new ConcurrentHashMap<>();
	protected Map<String, LogManager> logManagersMMAPQueue = new ConcurrentHashMap<>();
	/**
	 * Set by preRun and cleared by postRun, so it names a manager only within one executor pass.
	 */
	protected LogManager currentMMAPQueueLogManager = null;
	/**
	 * This threshold of 60 000 ms serves both the gate in keepAlive and the silence check in
	 * callLogManagerWrite.
	 */
	private static final long KEEP_ALIVE_INTERVAL = 60 * 1000L;
	private long lastExpirationTime;
	private long lastKeepAliveTime;
	protected AbstractMMapQueue queue = null;
	protected boolean isAgentWriter;
	protected boolean isSyslogQueue = false;
	protected boolean isCleanerThread;


	public LogManagerWriterImpl(String queueName, boolean isAgentWriter)
	{
		this(queueName, isAgentWriter, false);
	}

	public LogManagerWriterImpl(String queueName, boolean isAgentWriter, boolean isCleanerThread)
	{
		this.lastKeepAliveTime = DateUtil.getCurrentTimeMillis();
		this.lastExpirationTime = DateUtil.getCurrentTimeMillis();
		this.isAgentWriter = isAgentWriter;
		this.isCleanerThread = isCleanerThread;
		init(queueName);
	}

	private void init(String queueName)
	{
		if (isMMAPQueueNeeded() == false) {
			return;
		}

		try
		{
			this.queue = QueueFactory.getMMapQueue(queueName);
			// A queue name starting with "-" marks a syslog queue; preRun also skips flow metrics
			// for such queues.
			this.isSyslogQueue = queueName.startsWith("-");
			LOGGER.log(Level.INFO,"MMap Queue {0} created for {1}.", new Object[] {queue, Thread.currentThread().getName()});
		}
		catch (Exception e)
		{
			// On failure, queue stays null, so registerLogManager sends later managers to the
			// LB-queue map.
			LOGGER.log(Level.INFO, "Exception while getting MMapQueue from QueueFactory for the thread name" + queueName + ",", e);
		}
	}

	@Override
	public void preRun() throws Exception
	{
		if (isAgentWriter) {
			return;
		}

		// Returns the time of the last expiration sweep, which runs at most every two minutes.
		lastExpirationTime = LogManagerWriterUtil.handleConnectionLessLogManagerExpiration(logManagersMMAPQueue,
				logManagersLBQueue, lastExpirationTime);

		if (isMMAPQueueNeeded() == false) {
			return;
		}

		try
		{
			// peek leaves the record in the queue. data[1] is its unique key and data[2] its JSON
			// bytes, which are read for the received-time metric.
			Object[] data = queue.peek();
			if (data == null)
			{
				return;
			}

			LogManager logManager;
			// A record for an unknown key gets a connection-less manager built from the key and
			// cached, so later records reuse it.
			if ((logManager = logManagersMMAPQueue.get(data[1])) == null)
			{
				logManager = LogManagerWriterUtil.createConnectionLessLogManager((String) data[1], queue);
				logManagersMMAPQueue.put((String) data[1], logManager);
			}

			try
			{
				if(ServerIdentifier.isMultiMaster() && CommonMMOrServerConf.confObj.isMMMetricsEnabled() && !queue.getName().startsWith("-")){
					MMMetrics.markMeter(logManager.getLogHeaderConf().getOrgID(), logManager.getLogHeaderConf().getServiceName(), logManager.getLogType(), 5, new JSONObject((byte[]) data[2]).optLong("_zl_received_time"));
				}
			}catch (JSONException e){
				if(logManager.getLogHeaderConf().getLogType().equals("access")) {
					LOGGER.log(Level.INFO, "Exception while marking Producer log flow metrics for {0}", new String((byte[]) data[2]));
				}
			}
			catch (Exception e){
				LOGGER.log(Level.INFO, "Exception while marking log flow mwtrics", e);
			}

			currentMMAPQueueLogManager = logManager;
		}
		catch (FileNotFoundException e){
			// Rethrown so that the executor's own FileNotFoundException handler sees it; other
			// failures are only logged here.
			throw e;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Exception while pre run ", e);
		}
	}

	@Override
	public void registerLogManager(LogManager logManager)
	{
		// A non-LB manager goes to the MMAP-queue map only when this writer has a queue; otherwise
		// the manager lands in the LB-queue map.
		if (!logManager.isLBQueue() && queue != null)
		{
			logManagersMMAPQueue.put(logManager.getLogHeaderConf().getUniqueKey(), logManager);
		}
		else
		{
			logManagersLBQueue.put(logManager.getLogHeaderConf().getUniqueKey(), logManager);
		}
		LOGGER.log(Level.INFO,"Now the LM-LB & LM-MMAPQ list size is {0},{1}", new Object[]{logManagersLBQueue.size(), logManagersMMAPQueue.size()});
	}

	@Override
	public void handleClose(LogManager logManager)
	{
		if(logManager.isLBQueue() || queue == null)
		{
			logManagersLBQueue.remove(logManager.getLogHeaderConf().getUniqueKey());
			LOGGER.log(Level.FINER, "After removing LB logManager list:{0}", logManagersLBQueue);
		}
		else
		{
			logManagersMMAPQueue.remove(logManager.getLogHeaderConf().getUniqueKey());
			LOGGER.log(Level.FINER, "After removing MMAPQ logManager list:{0}", logManagersMMAPQueue);
		}

		LOGGER.log(Level.INFO,"Removing the logmanager {0} from list", logManager.getLogHeaderConf().getUniqueKey());
	}

	@Override
	public LogManager getMMAPQueueLogManager()
	{
		return currentMMAPQueueLogManager;
	}

	@Override
	public Map<String, LogManager> getLBQueueLogManagerMap()
	{
		return logManagersLBQueue;
	}

	@Override
	public void postRun()
	{
		keepAlive();
		currentMMAPQueueLogManager=null;
	}

	@Override
	public LogManager getLogManager(String logManagerKey) {
		// The MMAP-queue map is checked first, so its manager is returned when both maps hold the
		// key.
		LogManager logManager = logManagersMMAPQueue.get(logManagerKey);
		if(logManager != null) return logManager;
		else return logManagersLBQueue.get(logManagerKey);
	}

	@Override
	public Iterator<Map.Entry<String, LogManager>> getAllLogManagers()
	{
		// The capacity is the sum of both sizes with load factor 1.0, so the copy never resizes.
		// The MMAP map is put last, so its entry wins on a shared key, and the iterator walks this
		// copy rather than the live maps.
		Map<String, LogManager> allLogMangers = new HashMap<>(logManagersLBQueue.size() + logManagersMMAPQueue.size(), 1.0f);
		allLogMangers.putAll(logManagersLBQueue);
		allLogMangers.putAll(logManagersMMAPQueue);
		return allLogMangers.entrySet().iterator();
	}

	private void keepAlive()
	{
		if (isMMAPQueueNeeded() == false) {
			return;
		}

		long time = DateUtil.getCurrentTimeMillis();
		// Returns early until 60 000 ms have passed since lastKeepAliveTime.
		if(time - lastKeepAliveTime < KEEP_ALIVE_INTERVAL)
		{
			return;
		}

		try
		{
			callLogManagerWrite(logManagersMMAPQueue, time);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.INFO, "Exception while in sending keep alive",e);
		}
	}

	private void callLogManagerWrite(Map<String, LogManager> logManagerMap, long time) throws Exception
	{
		Iterator<Map.Entry<String, LogManager>> itr = logManagerMap.entrySet().iterator();
		while(itr.hasNext())
		{
			try
			{
				LogManager logManager = itr.next().getValue();
				// Only the first writer registry's lastMessageSentTime decides the keep-alive. For
				// example, with time 200 000 and last sent 130 000, the gap of 70 000 exceeds 60
				// 000, so DUMMY_BYTE is written.
				Iterator<LogWriterRegistry> writerRegistries = logManager.getLogWriterHandler().getLogWriterRegistryList().iterator();
				if(writerRegistries.hasNext())
				{
					long lastMessageSentTime = writerRegistries.next().getLastMessageSentTime();
					if(time - lastMessageSentTime > KEEP_ALIVE_INTERVAL)
					{
						logManager.write(ByteUtil.DUMMY_BYTE);
					}
				}
				else
				{
					LOGGER.log(Level.INFO,"No writerRegisteries for {0}",logManager.getLogHeaderConf().getUniqueKey());
				}
			}
			catch (LogException e) {
				LOGGER.log(Level.INFO,"Encountered LogException so evicting LogManager",e);
				// The entry iterator's remove evicts the failing manager from the map. Exceptions
				// other than LogException end the loop and are logged by keepAlive.
				itr.remove();
			}
		}
	}

	/**
	 * Agent writers do not use the MMAP queue; cleaner threads always do.
	 */
	protected boolean isMMAPQueueNeeded() {
		return (LogManagerUtil.isMMapQueueNeeded() && !isAgentWriter) || isCleanerThread;
	}

	@Override
	public void resetQueueMeta() throws Exception {
		// Called by the executor when a write reports RESET_QUEUE_META; the operation code is
		// passed to the queue as it stands.
		queue.processQueueOperation(4);
	}

	@Override
	public Map<String, LogManager> getMMAPQueueLogManagerMap() {
		return logManagersMMAPQueue;
	}
}

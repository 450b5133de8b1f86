/*
 * Factory for writer executors that pre-starts none: the TCP count of -1 and UDP count of 0 make
 * the delegator's init loops run zero times, so executors are made on request. Each one wraps a
 * new LogManagerWriterImpl and is handed the delegator given at construction.
 */
package com.zoho.logs.manager.executor;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DedicatedExecutorLMWriterFactoryImpl implements LogManagerWriterFactory {
	private static final Logger LOGGER=Logger.getLogger(DedicatedExecutorLMWriterFactoryImpl.class.getName());
	
	private java.util.concurrent.atomic.AtomicInteger count=new AtomicInteger();
	private LogManagerWriterDelegator writerDelegator;
	
	public  DedicatedExecutorLMWriterFactoryImpl(LogManagerWriterDelegator writerDelegator){
		this.writerDelegator=writerDelegator;
	}
	
	public   int getNumOfExecutorThreadsTCP(){
		return -1;
	}

	/**
	 * One counter serves all types and advances on every call, including the default case. For
	 * example, calls of type 1, 2, 1 yield "0", "-1", "2", and any other type always yields "1".
	 */
	public  String getNextWriterExecutorName(int type) {
		int index = count.getAndIncrement();
		switch (type) {

		case 1:
			return String.valueOf(index);
		case 2:
			return "-"+index;
		default:
			return "1";
		}
	}


	public LogManagerWriterExecutor createLogManagerWriterExecutor(String executorName,boolean isAgentWriter) {
		LOGGER.log(Level.INFO, "Creating worker with executorName {0} from {1}.",new Object[]{executorName,LogManagerWriterImpl.class});
		return new LogManagerWriterExecutor(executorName, new LogManagerWriterImpl(executorName,isAgentWriter),true,writerDelegator);
	}

	@Override
	public int getNumOfExecutorThreadForUDP() {
		return 0;
	}

	@Override
	public int getNumOfExecutorThreadForWebsocket() {
		return 0;
	}

	
}

/*
 * Handles multi-master TCP connections. It records each created log manager's service-to-org
 * mapping in a static map. It routes the "multiplex" log type to LogManager.getLogManager and
 * every other type to the writer delegator. Child log managers get a clone of the parent's
 * properties.
 */
package com.zoho.logs.manager;

import com.zoho.logs.common.metrics.MessageMetrics;
import com.zoho.logs.common.util.LogSource;
import com.zoho.logs.manager.executor.LogManagerWriterDelegator;
import com.zoho.logs.manager.queue.QueueFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiMasterConnectionProcessor implements LogConnectionProcessor {
    
	private String logmanagerconf;
	private Logger console_logger;
	/**
	 * Static, so it is shared by all instances. It holds one org per service name, and a later
	 * connection for the same service overwrites it.
	 */
	private static Map<String,String> serviceWithOrgID = new HashMap<String,String>();

	public MultiMasterConnectionProcessor(String logmanagerConf, Logger logger) {
        this.logmanagerconf = logmanagerConf;
		this.console_logger = logger;
	}
    
    @Override
	public void postLogManagerCreationOperation(LogManager lm) {
        console_logger.log(Level.INFO, "Established Connection from {0}",lm.getLogHeaderConf());
		String serviceName = lm.getLogHeaderConf().getServiceName();
		String orgID = lm.getLogHeaderConf().getOrgId();
		serviceWithOrgID.put(serviceName, orgID);
	}

	public static Map<String,String> getServicesWithOrgID() {
		return serviceWithOrgID;
	}
	
	

	@Override
	public LogManager getLogManager(LogHeaderConf logHeaderConf,LogManagerProperties logManagerProperties) throws Exception 
	{
		// Mutates the caller's properties object before the manager is created.
		logManagerProperties.setLogManagerConfPath(logmanagerconf);
		
		if(logHeaderConf.getLogType().equals("multiplex")){
			return LogManager.getLogManager(logHeaderConf.getLogType(), logManagerProperties, logHeaderConf);
		}
		
		return LogManagerWriterDelegator.getLSMMWriterDelegatorInstance().handleTCPConnection(logHeaderConf.getLogType(), logHeaderConf,logManagerProperties);
	}
 
	@Override
	public int getDataType()
	{
		return 1;
	}

    @Override
    public LogManagerProperties getProperties(LogManagerProperties logManagerProperties, LogHeaderConf logHeaderConf) throws Exception {
		
		/**
     	 * Clone the parent's properties for the child log manager
     	 */
        LogManagerProperties childlogManagerProperties = logManagerProperties.clone(); 		
		
        // A child keeps the parent's queue only when an MMAP queue is needed for its header;
        // otherwise it starts without one.
        if(!QueueFactory.isMMAPQueueNeeded(logHeaderConf))
        {
            childlogManagerProperties.setQueue(null);
		
        }
        
        return childlogManagerProperties; 
        
    }
	
	@Override
    public void deRegisterMMAPQueueLogManager(String uniqKey) {
    }
    @Override
	public void markMessageMetrics(LogHeaderConf conf, int size) {
		// Multiplex parent connections are not metered; each other message counts as one message
		// of the given size.
		if(!conf.getLogType().equals("multiplex")) {
			MessageMetrics.markMeter(1, size, LogSource.MM_TCP.getNumber()); //Single Log
		}
    }
    

}

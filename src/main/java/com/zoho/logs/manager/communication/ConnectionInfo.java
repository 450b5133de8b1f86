/*
 * Holds per-connection state shared by the boss thread, the worker and the handler: the channel, a
 * display label and host address, an optional TLS engine, an opaque handler object, and sizing
 * data for the next application buffer. The constructor only reads addresses. init runs later on
 * the worker thread; it makes the channel non-blocking and performs the server TLS handshake when
 * the port has an SSL context. getSize and setDataSize form a feedback loop with the port's
 * allocator.
 */
package com.zoho.logs.manager.communication;

import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.manager.util.SSLUtil;

import java.net.InetSocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;

public class ConnectionInfo{


    private static final Logger LOGGER = Logger.getLogger(ConnectionInfo.class.getName());

    private LogChannel logChannel;
    private PortOperation portOperation;
    private String displayStr; 
    private String hostAddress;
    private Object obj;
    private int initialSize;
    private int allocSize;
    /**
     * Stays -1 until setDataSize is called; after that getSize sizes buffers through the allocator
     * instead of returning the initial size.
     */
    private int dataSize = -1;
    private SSLEngine engine = null;
    private String remoteAddress = null;
    
    public ConnectionInfo (LogChannel channel, PortOperation portOperation) throws Exception
    {
        this.logChannel = channel ;
        // UDP entries have no single peer, so hostAddress stays null and the label is fixed.
        if(portOperation.isUDPConnectionProcessor()) {
        	this.displayStr="UDP Packet";
        }else {
        	InetSocketAddress remoteAddress = logChannel.getRemoteAddress();
        	this.displayStr = remoteAddress.getHostString()+":"+remoteAddress.getPort();
            this.hostAddress = remoteAddress.getAddress().getHostAddress();
        }
        
        this.portOperation = portOperation;
        // Zero when the port has no allocator, in which case getSize returns 0 while dataSize is
        // still -1.
        this.initialSize = portOperation.getPortOptions().isAllocatorAvailable() ? portOperation.getPortOptions().getAllocator().getInitialAppBufferSize() : 0;
    }

    public void init() throws Exception{
        
        LOGGER.log(Level.INFO,"Going to process for {0}",this.displayStr);

        logChannel.configureBlocking(false);
        if(!portOperation.isUDPConnectionProcessor()) {
	        if(portOperation.getPortOptions().getSSLContext() != null)
	        {
	            engine = SSLUtil.createServerSSLEngine(portOperation.getPortOptions().getSSLContext());
	            engine.beginHandshake();
	            boolean handshakeStatus = SSLUtil.doServerHandshake(logChannel, engine, displayStr);
	            // A failed handshake throws, and ConnectionWorker closes the connection for any
	            // exception that init throws.
	            if(!handshakeStatus)
	            {	
	            	throw new LogManagerException(LogManagerException.LogManagerErrorCodes.SSL_HANDSHAKE_FAILURE,"SSL Handshake failure");
	            }
	        }
        }
    }

    public String getDisplayStr()
    {
        return displayStr;
    }
    
    public String getHostAddress() 
    {
    	return hostAddress;
    }

    public LogChannel getLogChannel()
    {
        return logChannel ;
    }

    public SSLEngine getSSLEngine()
    {
        return engine ;
    }

	public void setObj(Object obj) {
		this.obj = obj;
	}

	public Object getObj() {
		return obj;
	}

	public int getSize() {
		// Example: the first call returns initialSize and records it as allocSize; after
		// setDataSize(d), each call asks the allocator for a size based on the previous allocSize
		// and d, then stores that as the new allocSize.
		if(dataSize == -1){
			allocSize = initialSize;
			LOGGER.log(Level.FINE, "{0} Initial Buffer Size to be returned is {1}", new Object[]{this.displayStr, initialSize});
			return initialSize;
		}
		else 
		{
			int sizeToRet = portOperation.getPortOptions().getAllocator().getAppBufferSize(allocSize,dataSize);
			LOGGER.log(Level.FINE,"Alloc Size {0} Data Size {1}, new Alloc Size {2}", new Object[]{allocSize,dataSize,sizeToRet});
			allocSize = sizeToRet ;
			return sizeToRet;
		}
	}
	
	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize ;
	}
	public void setRemoteAddress(String remoteAddress)
    {
    	this.remoteAddress = remoteAddress;
    }
    
    public String getRemoteAddress()
    {
    	return remoteAddress;
    }
    
    public PortOperation getPortOperationObj(){
    	return portOperation;
    }
}

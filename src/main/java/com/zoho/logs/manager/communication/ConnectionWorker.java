/*
 * Runs one worker thread that serves many accepted connections through its own selector. The boss
 * thread calls registerConnection, which only queues the ConnectionInfo. The worker loop drains
 * that queue, runs each connection's init, registers it for reads and notifies the handler, then
 * selects for 10 ms and reads the ready channels. Plain reads go through CommunicationUtil. TLS
 * reads unwrap through encrypted and decrypted buffers shared by all connections on this worker,
 * keeping each connection's partial records between selects. Each close path drops pending data,
 * tells the handler and closes the channel; the loop ends when the listener's running status is 0.
 */
package com.zoho.logs.manager.communication;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.manager.util.SSLUtil;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

public class ConnectionWorker implements Runnable{

	private static final Logger LOGGER = Logger.getLogger(ConnectionInfo.class.getName());
	
	private String displayStr;
	private LinkedBlockingQueue<ConnectionInfo> newConnectionQueue = new LinkedBlockingQueue<ConnectionInfo>(); //New Connections queue added by BossThread
	private Selector selector;
	private SelectedSelectionKeySet selectedKeys;
	private ListenOnAPort listenOnAPort;
	/**
	 * These buffers are shared by every connection on this worker; a connection's leftover bytes
	 * are copied into pendingEncryptedData instead of staying here.
	 */
	private ByteBuffer encryptedBuf = null;
	private ByteBuffer decryptedBuf = null;
	/**
	 * Set when a buffer grows past its initial size, so resetBufferSettings reallocates it at the
	 * initial size after the pass.
	 */
	boolean isEncryptedBufExpanded = false;
	boolean isDecryptedBufExpanded = false;
	private ByteBuffer byteBuffer = null;
	/**
	 * Holds leftover TLS bytes per connection from an underflow that found no more data; they are
	 * put before the next read and dropped on close.
	 */
	private Map<ConnectionInfo, ByteBuffer> pendingEncryptedData = new HashMap<ConnectionInfo, ByteBuffer>();
	
	public ConnectionWorker(ListenOnAPort listenOnAPort,String displayStr)throws Exception{
		this.listenOnAPort=listenOnAPort;
		this.displayStr=displayStr;
		selector = Selector.open();
		if(listenOnAPort.getPortOptions().isOptimizedSelector()) {
			selectedKeys = CommunicationUtil.getOptimizedSelectedKeys(selector);
		}
	}
	
	public void registerConnection(ConnectionInfo connInfo) throws LogException{
		LOGGER.log(Level.INFO,"Registering {0} to ConnectionWorker {1}", new Object[]{connInfo.getDisplayStr(),displayStr});
		// offer on this unbounded LinkedBlockingQueue fails only once it holds Integer.MAX_VALUE
		// entries.
		boolean added = newConnectionQueue.offer(connInfo);					
		if(!added) {
			 throw new LogManagerException(LogManagerException.LogManagerErrorCodes.NEW_CONNECTION_QUEUE_FULL,
					 "New connection not added to queue");				
   	    }						
	}
	
	@Override
	public void run() {
		iterateConnections();
	}
	
	private void iterateConnections() {
		LOGGER.log(Level.INFO,"Going to run infinitely {0}", this.displayStr);
		while(true) {			
			
			if(this.listenOnAPort.getRunningStatus() == 0) {				
				LOGGER.log(Level.INFO, "ListentOnAPort.RunningStatus is made to stopped, " +
										"so stopping ConnectionProcesor ",this.displayStr);
				// Queued connections and registered keys are both closed before the thread exits.
				closeAllConnections();
				break;
			}			
			try {									
				handleNewConnections();				
				readViaSelector();	
				// Runs after every pass, so a buffer enlarged for one large record returns to its
				// initial size before the next select.
				resetBufferSettings();
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE,"",ex);				
			}														
		}
	
	}
	
	private void resetBufferSettings() {
		
		if(!this.listenOnAPort.getPortOptions().isSSLNeeded()){
			return; 
		}
		if(isEncryptedBufExpanded) {
			encryptedBuf = ByteBuffer.allocate(listenOnAPort.getPortOptions().getAllocator().getInitialNetBufferSize());
			isEncryptedBufExpanded = false;
		}
		if(isDecryptedBufExpanded) {
			decryptedBuf = ByteBuffer.allocate(listenOnAPort.getPortOptions().getAllocator().getInitialAppBufferSize());
			isDecryptedBufExpanded = false;
		}		
	}
	
	private void closeAllConnections() {
		ConnectionInfo connInfo;
		// Queued connections were never registered, so they are closed directly; registered ones
		// are closed through their keys below.
		while((connInfo = newConnectionQueue.poll()) != null) {
			handleChannelClose(connInfo);
		}
		try {
			for(SelectionKey selKey : selector.keys().toArray(new SelectionKey[0])) {
				cancelSelectionKeyAndHandleChannelClose(selKey, (ConnectionInfo) selKey.attachment());
			}
			selector.close();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while closing the selector "+displayStr,e);
		}
	}
	
	private void handleNewConnections() {
		if(newConnectionQueue.isEmpty()) {
			return;
		}
		LOGGER.log(Level.FINE,"New Connections Available");	
		while(true) {
			ConnectionInfo connInfo = null;
			SelectionKey selKey;
			try {
				connInfo = newConnectionQueue.poll();
				if (connInfo == null) {
					break;
				}
			    // init runs here on the worker thread, so TLS handshakes do not hold up the boss
			    // thread's accept loop.
			    connInfo.init();				
			    selKey = null;
			} catch (LogException e) {
				if(connInfo != null) {
					handleChannelClose(connInfo);
				}
				continue;
			} catch (Exception e) {
				String exStr = "Issue in retrieving ConnectionInfo";
				if(connInfo != null) {
					exStr = "Exception in initing the ConnectionInfo "+connInfo.getDisplayStr();
					handleChannelClose(connInfo);
				}
				LOGGER.log(Level.SEVERE,exStr,e);
				continue;
			}
			
			try {
				selKey = connInfo.getLogChannel().register(selector, SelectionKey.OP_READ);
				selKey.attach(connInfo);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Exception in registering with Selector "+connInfo.getDisplayStr(),e);
				// selKey is still null when register itself threw, so in that case only the close
				// applies.
				cancelSelectionKeyAndHandleChannelClose(selKey, connInfo);
				continue;
			}
			try {
				// The handler is told only after the key carries its ConnectionInfo, so a failure
				// here cancels the key and closes the channel.
				listenOnAPort.getPortOptions().getHandler().newConnection(connInfo);				
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Exception in newConnection method "+connInfo.getDisplayStr(),e);
				cancelSelectionKeyAndHandleChannelClose(selKey, connInfo);			
			}
		}
	}

	private void readViaSelector() throws Exception{
		int count = selector.select(10L);
		if(count == 0)
		{
		  return ; 
		}
		if(selectedKeys != null) 
		{
		    processOptimizedSelector(selectedKeys.flip());
		}
		else 
		{
		    processPlainSelector();
		}
		
	}
	
	private void processOptimizedSelector(SelectionKey[] selectedKeys) {
		for( int i = 0;;i++) {
			SelectionKey selKey = selectedKeys[i];
			 if (selKey == null) {
				 break;
			 }				 
			 selectedKeys[i] = null;
			 processSelectionKey(selKey);
		}
		
	}
	
	private void processPlainSelector() {
		Iterator <SelectionKey> skIT=selector.selectedKeys().iterator();
		SelectionKey selKey;
		while (skIT.hasNext()) {
			 selKey = (SelectionKey)skIT.next();			
			 skIT.remove();
			 processSelectionKey(selKey);				 
		}
		
	}

	private void processSelectionKey(SelectionKey selKey) {
		ConnectionInfo connInfo = null;
		try {											
			
			if (!selKey.isValid()) {
				 return;
			 }
		
			if(selKey.isReadable()) {
				
				connInfo = (ConnectionInfo) selKey.attachment();			
				
				// -1 means end of stream or a closed TLS session; the key is cancelled and the
				// handler is told to close.
				int readBytes = readFromChannel(connInfo);
				if(readBytes == -1) {
					LOGGER.log(Level.WARNING, "Remote Channel is closed {0}",connInfo.getDisplayStr());					
					cancelSelectionKeyAndHandleChannelClose(selKey, connInfo);
				}
			} else if(selKey.isConnectable()) {
				LOGGER.log(Level.INFO,"Connectable Selection Key");
			} else if(selKey.isWritable()){
				LOGGER.log(Level.INFO,"Writable Selection Key");
			} else {
				LOGGER.log(Level.INFO,"Notification not handled properly ", selKey.readyOps());
			}
		} catch(NegativeArraySizeException ex) {
			
			// This case is logged as a warning without a stack trace, and the connection closes
			// without exceptionCaught being called.
			String exeptionMessage = "NegativeArraySizeException while reading data from socket";
			if(connInfo != null)
			{
				exeptionMessage = exeptionMessage+":"+connInfo.getDisplayStr(); 
			}
			LOGGER.log(Level.WARNING, exeptionMessage);			
			cancelSelectionKeyAndHandleChannelClose(selKey, connInfo);
			
		}catch (Throwable cause) {	
			// Any other Throwable, including Errors, goes to handleException, which notifies the
			// handler and closes the connection.
			handleException(selKey, connInfo, cause);
		}						
		
	}
	
	private int readFromChannel(ConnectionInfo connInfo)throws Exception
    {
	    // The port setting decides TLS or plain for every connection on this worker.
	    if(listenOnAPort.getPortOptions().isSSLNeeded())
        {
            return readFromChannelSSL(connInfo.getSSLEngine(),connInfo);
        }
	    else
	    {
	        return CommunicationUtil.readFromChannelPlain(connInfo, listenOnAPort, byteBuffer);
	    }
    }
 
    private int readFromChannelSSL(SSLEngine engine, ConnectionInfo connInfo) throws Exception
    {
        // Without buffer reuse, fresh buffers are allocated on every read; with reuse they are
        // created once and shrunk by resetBufferSettings.
        if(!listenOnAPort.getPortOptions().isReusableBuffer() || (encryptedBuf == null && decryptedBuf == null))
    	{
    		encryptedBuf = ByteBuffer.allocate(listenOnAPort.getPortOptions().getAllocator().getInitialNetBufferSize());
    		decryptedBuf = ByteBuffer.allocate(listenOnAPort.getPortOptions().getAllocator().getInitialAppBufferSize());
    	}
    	encryptedBuf.clear();
        ByteBuffer pending = pendingEncryptedData.remove(connInfo);
        if(pending != null)
        {
            // Example: 300 pending bytes and 200 bytes free gives a new buffer of 300 plus the old
            // capacity, so the pending bytes and a full read both fit.
            if(pending.remaining() > encryptedBuf.remaining())
            {
                encryptedBuf = ByteBuffer.allocate(pending.remaining() + encryptedBuf.capacity());
                isEncryptedBufExpanded = true;
            }
            encryptedBuf.put(pending);
        }
        // A read of 0 still goes on to unwrap when pending bytes were put into the buffer.
        int bytesRead = connInfo.getLogChannel().read(encryptedBuf);
        LOGGER.log(Level.FINER, "No of bytes read {0}",bytesRead);
        if(bytesRead < 0)
        {
            return bytesRead;
        }
        encryptedBuf.flip();
        boolean isBufUnderFlowOccurred =false;
        // Each unwrap consumes at most one TLS record, so the loop runs until the read bytes are
        // used up or a status returns early.
        while(encryptedBuf.hasRemaining())
        {
        	// Cleared for each record because every OK result is handed to the handler before the
        	// next unwrap.
        	decryptedBuf.clear();
            SSLEngineResult result = engine.unwrap(encryptedBuf, decryptedBuf);
            LOGGER.log(Level.FINER, "Engine result status after unwrap :{0}",result.getStatus());
            switch (result.getStatus())
            {
	            case OK:
	            {
	            	isBufUnderFlowOccurred = false;
		            decryptedBuf.flip();
					listenOnAPort.getPortOptions().getHandler().read(connInfo,decryptedBuf);
	                break;
	            }
	   
	            case BUFFER_OVERFLOW:
	            {    	
	            	isBufUnderFlowOccurred = false;
	                /* 
	                 * The client maybe have advertised a large record size in the TLS handshake. 
	                 * Enlarge the capacity of the application bufferif needed.
	                 */ 
	                decryptedBuf = SSLUtil.enlargeApplicationBuffer(engine, decryptedBuf);
	                // Nothing was consumed on overflow, so the next pass retries the same record
	                // with the larger buffer.
	                isDecryptedBufExpanded = true;
	                break;
	            }
	   
	            case BUFFER_UNDERFLOW:
	            {
	                /*
	                 *  Need to go reading the same socket.
	                 */ 
	                encryptedBuf.compact();	                
		            // A second underflow in a row means the record does not fit the buffer, so it
		            // is enlarged instead of only being refilled.
		            if(isBufUnderFlowOccurred)
		            {
		            	/*
		                 * Re-allocate a larger buffer.
		                 */
		                encryptedBuf = SSLUtil.handleBufferUnderflow(engine, encryptedBuf);	      
		                isEncryptedBufExpanded = true;
		            }		           
		            bytesRead = connInfo.getLogChannel().read(encryptedBuf);		            	            
		            if(bytesRead < 0)
		            {
		                return -1;
		            }
		            // No new bytes while space remains means the rest of the record has not
		            // arrived; the partial bytes are saved per connection and 0 keeps the key
		            // open.
		            boolean waitForMore = bytesRead == 0 && encryptedBuf.hasRemaining();
		            encryptedBuf.flip();
		            if(waitForMore)
		            {
		                ByteBuffer partial = ByteBuffer.allocate(encryptedBuf.remaining());
		                partial.put(encryptedBuf);
		                partial.flip();
		                pendingEncryptedData.put(connInfo, partial);
		                return 0;
		            }
		            // Marks this underflow so that an immediate repeat triggers the buffer growth
		            // above.
		            isBufUnderFlowOccurred = true;
	                break;
	            }
	            case CLOSED:
	            {
	                return -1 ;
	            }
	            default:
	            {
	                throw new IllegalStateException("Invalid SSL status: "+result.getStatus());
	            }
            }
        }
        // Returns the most recent read count, so a record completed by an underflow read reports
        // that read's count.
        return bytesRead;
    }
    
    private void handleException(SelectionKey selKey,ConnectionInfo connInfo, Throwable cause) {
    	
    	String displayStr = "Exception while reading from Socket";
		if(connInfo == null) {
			
			LOGGER.log(Level.SEVERE,displayStr,cause);			
			return;
		}	
		displayStr += ":"+connInfo.getDisplayStr();
		LOGGER.log(Level.SEVERE,displayStr,cause);			
		// The handler hears the cause before its close callback runs.
		listenOnAPort.getPortOptions().getHandler().exceptionCaught(connInfo,cause);
		cancelSelectionKeyAndHandleChannelClose(selKey, connInfo);
    }
    
    private void cancelSelectionKeyAndHandleChannelClose(SelectionKey selKey,ConnectionInfo connInfo) {
    	IOUtil.cancelSelectionKey(selKey);		
		handleChannelClose(connInfo);
    }
    
    private void handleChannelClose(ConnectionInfo connInfo) {
    	try {
    		// Pending TLS bytes are dropped first, so the map loses the entry even if the
    		// handler's close throws.
    		pendingEncryptedData.remove(connInfo);
    		listenOnAPort.getPortOptions().getHandler().close(connInfo);
    		CommunicationUtil.closeLogChannel(connInfo.getLogChannel());				
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while notifying close channel", e);
		}
    }
}

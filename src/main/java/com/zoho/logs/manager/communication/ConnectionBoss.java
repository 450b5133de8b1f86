/*
 * Runs one selector thread per listening socket or tailed channel. init opens a selector and
 * either registers an existing channel taken from a ConnectionInfo for reads, or binds a new
 * datagram or server socket on the configured port. run then polls the selector every 10 ms until
 * the shared PortOperation running status is 0 or a local stop flag is set. Accepted TCP sockets
 * are wrapped in a ConnectionInfo and handed round robin to ConnectionWorker threads. Readable
 * datagram keys are read on this thread into one reused buffer. On exit it closes the selector,
 * and also its own channel unless it was tailing one.
 */
package com.zoho.logs.manager.communication;

import com.zoho.logs.manager.LogConnectionProcessor;
import com.zoho.logs.manager.util.MMThreadlocal;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectionBoss implements Runnable {		
	
	private static final Logger LOGGER = Logger.getLogger(ConnectionBoss.class.getName());
	private PortOperation portOperation;
	/**
	 * Next worker slot to use; it wraps to 0 at the configured worker thread count.
	 */
	private int connWorkerIndex = 0;	
	private Selector ssSelector;
	private SelectedSelectionKeySet ssSelectedKeys;
	private LogChannel logChannel;
	private ConnectionInfo connectionInfo;
	/**
	 * True when built from a ConnectionInfo; run then leaves that caller-supplied channel open
	 * when it exits.
	 */
	private boolean isTailRead = false;
	/**
	 * Set by init when a datagram bind fails, so run exits on its first pass without changing the
	 * shared running status.
	 */
	private boolean isLocalStopNeeded = false;
	/**
	 * Datagram read buffer, allocated on the first readable key that has no attachment and reused
	 * for later packets on this thread.
	 */
	private ByteBuffer byteBuffer = null;
	
	public ConnectionBoss(PortOperation portOperation) {
		this.portOperation=portOperation;
		init();
	}
	
	public ConnectionBoss(ConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
		isTailRead = true;
		this.portOperation = connectionInfo.getPortOperationObj();
		init();
	}
	
	//Getting ConnectionWorker one by one for each connection in a round robin fashion
	public ConnectionWorker getConnectionWorker() {
		ConnectionWorker connWorker = this.portOperation.getConnectionWorker(connWorkerIndex);
		connWorkerIndex ++;
		// Example with 3 worker threads: calls return workers 0, 1 and 2, then the index wraps and
		// the next call returns worker 0 again.
		connWorkerIndex = connWorkerIndex >= this.portOperation.getPortOptions().getNumOfWorkerThreads() ? 0 : connWorkerIndex;
		return connWorker;
	}
	
	@Override
	public void run() {

		LOGGER.log(Level.INFO,"Going to start boss thread:{0} on port {1}", new Object[]
        {Thread.currentThread().getName(),this.portOperation.getPortOptions().getPort()});
		
		while (true) {
		
			try {				
				// Checked before each select, so a stop takes effect within about one select
				// timeout.
				if (this.portOperation.getRunningStatus() == 0 || isLocalStopNeeded) {
					LOGGER.log(Level.INFO,"PortOperation.RunningStatus is made to stopped, " +
							"so stopping the SocketAcceptListener Thread {0}", this.portOperation.getPortOptions().getDisplayStr());
					break;
				}
				// The 10 ms timeout wakes the loop to recheck the stop conditions even when no
				// events arrive.
				int count = ssSelector.select(10L);					
				if (!this.portOperation.isUDPConnectionProcessor()) {
					LOGGER.log(Level.FINE," No of connections received {0}", count);
				}
				if (count == 0) {
					continue;
				}
				// With the optimized key set installed, flip yields an array of selected keys that
				// processOptimizedSelector reads up to the first null; otherwise the standard
				// selected-key set is used.
				if(ssSelectedKeys != null) {							
					processOptimizedSelector(ssSelectedKeys.flip());																				
				}else {							
					processPlainSelector(ssSelector.selectedKeys());												
				}											
			}catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Exception while doing "+ this.portOperation.getOperationType() 
					+ " portOperation"+this.portOperation.getPortOptions().getDisplayStr(), e);
			}
		}
		if(!isTailRead) {
			CommunicationUtil.closeLogChannel(logChannel);
		}
		if(ssSelector != null) {
			try {
				ssSelector.close();
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Exception while closing selector", e);
			}
		}
	}
	
	private void init() {
		LogConnectionProcessor processor = null;
		try{		
			ssSelector = Selector.open();	
			if(this.portOperation.getPortOptions().isOptimizedSelector()) {
				ssSelectedKeys = CommunicationUtil.getOptimizedSelectedKeys(ssSelector);
			}
			// The tailed channel is registered with its ConnectionInfo attached, so
			// processSelectionKey reads it through that object and creates no new one.
			if(isTailRead) 
			{
				logChannel = connectionInfo.getLogChannel();
				logChannel.register(ssSelector, SelectionKey.OP_READ,connectionInfo);
			} 
			else 
			{
				InetSocketAddress socketAddress = new InetSocketAddress(this.portOperation.getPortOptions().getPort());
				processor = this.portOperation.getPortOptions().getHandler().getProcessor();
				// Data type 2 selects a non-blocking datagram channel with a 32 * 1024 * 1024 =
				// 33,554,432 byte receive buffer, registered for reads without an attachment.
				if(processor != null && processor.getDataType() == 2) {
					DatagramChannel dgChannel = DatagramChannel.open();
					dgChannel.configureBlocking(false);
					dgChannel.setOption(StandardSocketOptions.SO_RCVBUF, 32 * 1024 * 1024);
					CommunicationUtil.setReusePort(dgChannel);
					logChannel = new LogDatagramChannel(dgChannel);
					logChannel.register(ssSelector, SelectionKey.OP_READ);
				} else {
					logChannel = new LogServerSocketChannel(ServerSocketChannel.open());	
					logChannel.configureBlocking(false);				
					logChannel.register(ssSelector, SelectionKey.OP_ACCEPT);
				}
				// Bind happens after registration; for the server socket the key then reports
				// OP_ACCEPT for each new client.
				logChannel.bind(socketAddress);							
			}			
		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception while binding SocketChannel to port "+this.portOperation.getPortOptions().getDisplayStr(), ex);		
			if(logChannel != null){
				try {
					logChannel.close();
				} catch(IOException e) {
					LOGGER.log(Level.WARNING, "Exception while closing logchannel", e);
				}
			}
			// A BindException with a known processor stops only this thread for data type 2, but
			// ends the whole JVM with status 29 otherwise; any other failure sets the shared
			// running status to 0, so loops that poll it stop.
			if(ex instanceof BindException && processor != null) {
				if(processor.getDataType() == 2) {
					LOGGER.log(Level.WARNING, "Thread Quit boolean enabled");
					isLocalStopNeeded = true;
				}else {
					LOGGER.log(Level.WARNING, "Bind exception for TCP Port. Killing the process");
					System.exit(29);
				}
			}else {
				LOGGER.log(Level.WARNING, "Port opertaions stopped");
				this.portOperation.setRunningStatus(0);
			}
		}
	}
	
	/**
	 * Walks the array up to the first null and clears each slot, so the next flip does not see
	 * handled keys again; processSelectionKey catches its own exceptions, so one bad key does not
	 * skip the rest.
	 */
	private void processOptimizedSelector(SelectionKey[] selectedKeys) throws Exception{
		for(int i = 0;;i++) {
			SelectionKey selKey = selectedKeys[i];
			 if (selKey == null) {
				 break;
			 }				 
			 selectedKeys[i] = null;
			 processSelectionKey(selKey);			 
		}
	}
	
	private void processPlainSelector(Set<SelectionKey> selectionKeys) throws Exception{
		Iterator<SelectionKey> selectionKeyIt = selectionKeys.iterator();		
		SelectionKey selKey;
		while (selectionKeyIt.hasNext()) {
			 selKey = selectionKeyIt.next();			
			// Removing the key before handling it keeps it from being reported again after the
			// next select.
			selectionKeyIt.remove();
			processSelectionKey(selKey);			 
		}
	}

	
	private void processSelectionKey(SelectionKey selKey) {
		LogChannel logChannel = null;
		try {
			 if (!selKey.isValid()) {
				 return;
			 }
			 if (selKey.isAcceptable()) {			 
				 
				 ServerSocketChannel serverSocketChannel = (ServerSocketChannel)selKey.channel();
				 if(serverSocketChannel == null) {
					 return;
				 }
				 logChannel = new LogSocketChannel(serverSocketChannel.accept());
				 ConnectionInfo connectionInfo = new ConnectionInfo(logChannel, this.portOperation);
				 LOGGER.log(Level.INFO,"New Connection from {0}", connectionInfo.getDisplayStr());
				 // The worker only queues the connection here; its init, including any TLS
				 // handshake, runs later on the worker thread.
				 getConnectionWorker().registerConnection(connectionInfo);				 	 						 
			 } else if(selKey.isReadable()) {
				 ConnectionInfo connectionInfo = (ConnectionInfo)selKey.attachment();
				 // A null attachment on a readable key means the boss's own datagram channel,
				 // because the tailed channel is registered with its ConnectionInfo attached.
				 if(connectionInfo == null) {
					//UDP packet: attach a ConnectionInfo to the key on first read
					 connectionInfo = new ConnectionInfo(new LogDatagramChannel((DatagramChannel)selKey.channel()), this.portOperation);
					 selKey.attach(connectionInfo);
					 if(byteBuffer == null) {
						 MMThreadlocal.udpProcessTimerStart();
						 // The size is the initial app buffer size (getSize on a fresh
						 // ConnectionInfo returns it) plus 12 bytes plus the length of
						 // SYSLOG_UID_NEW_BYTES_WITH_LENGTH.
						 int size = connectionInfo.getSize() + 4 + 4 + 4 + LogConnectionHandler.SYSLOG_UID_NEW_BYTES_WITH_LENGTH.length;
						 byteBuffer = ByteBuffer.allocate(size);
						 LOGGER.log(Level.FINE,"Buffer Size to be allocated is {0}", size);
					 }					 
				 }			
				 CommunicationUtil.readFromChannelPlain(connectionInfo, this.portOperation, byteBuffer);
			 } else {
				 LOGGER.log(Level.INFO,"Notification not handled properly {0}", selKey.readyOps());
			 }							 
		} catch (Exception e) {
			// logChannel is set only for a TCP connection accepted in this call, so only that
			// channel is closed here.
			LOGGER.log(Level.SEVERE,"Exception while processing SelectionKeys "+this.portOperation.getPortOptions().getDisplayStr(),e);
			// logChannel is set only for a TCP connection accepted in this call, so only that
			// channel is closed here.
			CommunicationUtil.closeLogChannel(logChannel);
		}	
	}
	
	/**
	 * Closes the listening or tailed channel; the run loop keeps going until one of its stop
	 * conditions holds.
	 */
	public void stopListining() throws IOException {
		logChannel.close();
		
	}
}

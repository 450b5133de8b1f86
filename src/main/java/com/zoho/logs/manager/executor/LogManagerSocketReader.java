package com.zoho.logs.manager.executor;

import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.reader.SocketResponseReader;

import java.nio.channels.ClosedSelectorException;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread which tries to read data from socket for non-blocking input socket channel 
 */
public class LogManagerSocketReader extends Thread{
	private static final Logger LOGGER=Logger.getLogger(LogManagerSocketReader.class.getName());
	
	/**
	 * A synchronized list: single calls lock on their own, but iteration in run() does
	 * not hold the lock, so a concurrent add or remove can raise
	 * ConcurrentModificationException.
	 */
	private static final List<SocketResponseReader> READER_LIST=Collections.synchronizedList(new ArrayList<>());
	
	@Override
	public void run(){
		setName(getClass().getSimpleName());
		LOGGER.log(Level.INFO, "Starting the logManager socket reader thread..");
		try {
			while(true){
				
				// One failing reader ends the whole pass; the remaining readers wait for the next
				// pass.
				Iterator<SocketResponseReader> iterator = READER_LIST.iterator();
			
				try{
					while(iterator.hasNext()){
						iterator.next().read();
					}
				}
				catch(ClosedSelectorException closedEx){
					LOGGER.log(Level.WARNING, "ClosedSelectorException while reading data from nio socket",closedEx);	
					// Removes only the reader that threw, because the iterator's last returned
					// element is the one whose selector was closed.
					try{
						iterator.remove();
					}
					catch(ConcurrentModificationException cme){
						// the list changed while iterating; start over without sleeping
						continue;
					}
				}
				catch(ConcurrentModificationException cme){
					// the list changed while iterating; start over without sleeping
					continue;
				}
				catch(Exception e){
					LOGGER.log(Level.WARNING, "Exception while reading data from nio socket",e);
					continue;
				}
				// The 500 ms pause runs only after a full pass or a closed-selector removal; other
				// exceptions retry at once.
				Thread.sleep(500);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in SocketReader thread ",e);
		}
	}
	
	public static void addSocketReader(SocketResponseReader socketReader,LogManager logManager){
		LOGGER.log(Level.INFO, "Adding new logmanager {0}",logManager.getLogHeaderConf().getUniqueKey());		
		socketReader.addLogManagerInList(logManager);
		READER_LIST.add(socketReader);
		
	}
	
	public static void removeSocketReader(Selector selector){
		synchronized(READER_LIST){
			// Holds the list lock so the removal cannot interleave with other locked operations on
			// the list.
			READER_LIST.removeIf(o -> o != null && o.getSelector().equals(selector));
		}
	}
	
	public static SocketResponseReader getSocketReader(Selector selector){
		synchronized(READER_LIST){
		Iterator<SocketResponseReader> iterator = READER_LIST.iterator();
		while(iterator.hasNext()){
		SocketResponseReader socketReader = iterator.next();
		if(socketReader != null && socketReader.getSelector().equals(selector))
			return socketReader;
		
		}
		}
		// Returns null when no reader uses the given selector.
		return null;
		
	}
}

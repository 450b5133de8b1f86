/*
 * Pulls server responses off a selector's channel and turns each complete length-framed message
 * into a LogManagerResponse. It then stops any registered log manager whose header matches that
 * response. Reading is gated by responseAvailable: once a response is stored, read does nothing
 * until the flag is cleared. The flag is cleared by stopLogManagerIfNeeded or by a caller of
 * setResponseAvailable. With SSL, bytes go from the socket into the encrypted buffer and are
 * unwrapped into the decrypted one. Without SSL they land directly in the decrypted buffer. The
 * registry then returns whole messages.
 */
package com.zoho.logs.manager.reader;

import com.zoho.logs.common.jsonorg.JSONException;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.LogManagerResponse;
import com.zoho.logs.manager.SocketConnectionManager;
import com.zoho.logs.manager.communication.buffer.registry.MessageBytesWrapper;
import com.zoho.logs.manager.communication.buffer.registry.MessageLenBufferRegistry;
import com.zoho.logs.manager.util.SSLUtil;

import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

/**
 * Reads the length-framed server responses from the selector's channel, decrypting them with the
 * selector's SSLEngine when a client SSL context exists.
 */
public class SocketResponseReader 
{
	private static final Logger LOGGER = Logger.getLogger(SocketResponseReader.class.getName());
	
	private boolean sslEnabled;
	private ByteBuffer encryptedReadBuf;		
	private ByteBuffer decryptedReadBuf;
	private Selector selector = null;
	private LogManagerResponse logManagerResponse = null;
	private MessageLenBufferRegistry msg;
	/**
	 * Set when a response is stored and checked at the start of every read.
	 */
	private AtomicBoolean responseAvailable = new AtomicBoolean(false);
	/**
	 * Managers to stop when a response with their header arrives. Entries are removed only after a
	 * successful stop.
	 */
	private List<LogManager> logManagerList = new ArrayList<LogManager>();
	
	public SocketResponseReader()
	{
		msg=new MessageLenBufferRegistry();
		// SSL use is fixed once, by whether a client SSL context exists when the reader is built.
		sslEnabled = SSLUtil.getSSLContextForClient() != null;
	}

	public SocketResponseReader(Selector selector)
	{
		this();
		this.selector=selector;
		// Only this constructor sets a selector and buffers. With the no-argument one, read
		// returns at once because selector is null. Both buffers hold 1024 bytes, so if a
		// decrypted record does not fit in the space left, unwrap returns a non-OK status and ends
		// the loop.
		encryptedReadBuf = ByteBuffer.allocate(1024);
		decryptedReadBuf = ByteBuffer.allocate(1024);	
	}

	public  void read() throws Exception	
	{
		List<MessageBytesWrapper> list = null;
		if(isResponseNotAvailable() && selector!=null)	
		{
			if(sslEnabled)
			{
				int readBytes = SSLUtil.readFromSocketChannel(selector,encryptedReadBuf);
				if(readBytes>0)
				{
					// Flip switches the buffer from being filled by the socket to being read by
					// unwrap.
					encryptedReadBuf.flip();
					SSLEngine sslEngine = SocketConnectionManager.getSSLEngine(selector);
					// Unwrap while whole records are available; encrypted bytes of an incomplete
					// record stay in the buffer for the next read.
					SSLEngineResult sslEngineResult;
					do
					{
						sslEngineResult = sslEngine.unwrap(encryptedReadBuf,decryptedReadBuf);
						LOGGER.log(Level.INFO,"SSLEngineResult status - {0}",sslEngineResult.getStatus());
					}
					while(sslEngineResult.getStatus()==SSLEngineResult.Status.OK && sslEngineResult.bytesConsumed()>0 && encryptedReadBuf.hasRemaining());
					// Compact moves unconsumed encrypted bytes to the front and reopens the buffer
					// for the next socket read.
					encryptedReadBuf.compact();
					decryptedReadBuf.flip();
					list = msg.getLogMessages(decryptedReadBuf);
					// Compact keeps any decrypted bytes the registry did not consume at the front
					// of the buffer.
					decryptedReadBuf.compact();
		      	}
			}
			else
			{
				int readBytes = SSLUtil.readFromSocketChannel(selector,decryptedReadBuf);
				if(readBytes>0)
				{
					decryptedReadBuf.flip();
					list = msg.getLogMessages(decryptedReadBuf);
					decryptedReadBuf.compact();
		      	}
			}
			// Every complete message is handled; a partial frame stays in the registry, and the
			// buffers are cleared only after a message is found.
			if(list!=null && !list.isEmpty() )
			{
				// Each message may set the response and stop managers. Because the flag is not
				// rechecked inside this loop, later messages in the same batch overwrite the
				// stored response.
				for(MessageBytesWrapper message : list)
				{
					constructJSONFromResponse(message.getMessage());
				}
				clearBuffers();
			}
		}
	}
	
	/**
	 * A malformed body is only logged. A response wrapping a null JSON object is still stored and
	 * the flag set, so read stays gated even then.
	 */
	private void constructJSONFromResponse(final byte[] dst) throws Exception
	{
		JSONObject responseJson = null;
		try
		{
			responseJson = new JSONObject(dst);
			LOGGER.log(Level.INFO,"Response from server {0}",responseJson);
		}
		catch(JSONException jse)
		{
			LOGGER.log(Level.SEVERE,"Exception while forming json, may be due to improper response " + new String(dst), jse);
		}
		setLogManagerResponse(new LogManagerResponse(responseJson));
		setResponseAvailable(true);
		stopLogManagerIfNeeded();
	}
	/**
	 * Walks the list from the end and stops every manager whose header equals the response header.
	 * A manager whose stop throws is logged and stays in the list.
	 */
	private void stopLogManagerIfNeeded() throws JSONException, Exception
	{
		if(logManagerList.isEmpty())
		{
			return ;
		}
		for(int i=logManagerList.size()-1;i>=0;i--)
		{
			LogManager logManager = logManagerList.get(i);
			if(logManager.getLogHeaderConf().getHeader().equals(logManagerResponse.getHeader()))
			{
				LOGGER.log(Level.INFO,"LogManager response error thrown, thus stopping logManager");
				try 
				{
					logManager.stopLogManager();
					// The loop runs backward, so removing slot i moves no unchecked element.
					logManagerList.remove(i);
				}
				catch(Exception e)
				{
					LOGGER.log(Level.SEVERE,"Exception while stopping logManager");
				}
			}
			// This runs on every iteration, so any non-empty list clears the flag whether or not a
			// header matched. With an empty list the early return leaves the response available
			// and read stays gated.
			setResponseAvailable(Boolean.FALSE);
		}
	}
	public boolean isResponseAvailable() 
	{
		return responseAvailable.get();	
	}
	public boolean isResponseNotAvailable() 
	{
		return !isResponseAvailable();
	}
	public void setResponseAvailable(boolean responseAvailable) 
	{
		this.responseAvailable.set(responseAvailable);	
	}
	public LogManagerResponse getLogManagerResponse() 
	{
		return logManagerResponse;
	}
	public void setLogManagerResponse(LogManagerResponse logManagerResponse) 
	{
		this.logManagerResponse = logManagerResponse;
	}
	public void addLogManagerInList(LogManager logManager)
	{
		logManagerList.add(logManager);
		LOGGER.log(Level.INFO,"logManager added & the list size is {0}",logManagerList.size());
	}
	public Selector getSelector() 
	{
		return selector;
	}
	private void clearBuffers()
	{
		encryptedReadBuf.clear();
		decryptedReadBuf.clear();
	}
	
}

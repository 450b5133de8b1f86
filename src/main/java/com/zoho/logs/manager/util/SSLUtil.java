package com.zoho.logs.manager.util;

import static com.zoho.logs.common.exception.LogException.LogErrorCodes.SSL_ENGINE_STOPPED;
import static com.zoho.logs.common.exception.LogManagerException.LogManagerErrorCodes.CHANNEL_NOT_READY;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.manager.communication.LogChannel;
import com.zoho.logs.manager.communication.LogSocketChannel;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSLUtil is a helper class for SSL operations.
 */
public class SSLUtil {

	private static final Logger LOGGER = Logger.getLogger(SSLUtil.class.getName());
	private static final String HTTPS_ALGORITHM = "HTTPS";

	private static final Pattern DOMAIN_PATTERN = Pattern.compile(".*\\.[a-zA-Z].*");
	private static SSLContext sslContext_client = null;

	/**
	 * Creates SSL context from key and trust store streams and passwords. 
	 * If 'trustStoreInStream' is null, the default trust managers are used.
	 * 
	 * @param keyStoreInStream Keystore input stream.
	 * @param keyStorePassword Keystore password.
	 * @param trustStoreInStream Truststore input stream.
	 * @param trustStorePassword Truststore password.
	 * @return SSLContext.
	 */
	private static SSLContext getSSLContext(InputStream keyStoreInStream, String keyStorePassword, InputStream trustStoreInStream,
			String trustStorePassword) throws Exception {
		// Stays null when no trust store stream is given; SSLContext.init treats null trust
		// managers as "use the default", which is how the trust-store-less overloads work.
		TrustManager[] trustManagers = null;

		// KeyStore
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try {
			// The same password unlocks the key store and, below, its private keys; a null
			// password throws NullPointerException here.
			keyStore.load(keyStoreInStream, keyStorePassword.toCharArray());
		} finally {
			// The key store stream is closed on both success and failure, so callers must not
			// reuse it after this call.
			IOUtil.closeStream(keyStoreInStream);
		}

		// KeyManager
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.
				getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, keyStorePassword.toCharArray());
		KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

		// TrustStore
		if(trustStoreInStream != null) {
			KeyStore trustStore = KeyStore.getInstance("JKS");
			try {
				trustStore.load(trustStoreInStream, trustStorePassword.toCharArray());
			} finally {
				// The trust store stream is closed even when load fails, as with the key store
				// above.
				IOUtil.closeStream(trustStoreInStream);
			}

			// TrustManager
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.
					getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(trustStore);
			trustManagers = trustManagerFactory.getTrustManagers();
		}

		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers, trustManagers, new SecureRandom());

		return sslContext;
	}

	/**
	 * Creates SSL context from a key store classpath resource and password, using the default trust managers.
	 * 
	 * @param keyStoreFilePath Keystore resource path.
	 * @param keyStorePassword Keystore password.
	 * @return SSLContext.
	 */
	private static SSLContext getSSLContext(String keyStoreFilePath, String keyStorePassword) throws Exception {
		// A classpath resource, not a file path; getResourceAsStream returns null for a missing
		// resource, and KeyStore.load then builds an empty store instead of failing.
		InputStream keyStoreInStream = SSLUtil.class.getResourceAsStream(keyStoreFilePath);
		return getSSLContext(keyStoreInStream, keyStorePassword, null, null);
	}

	/**
	 * Creates SSL context from key and trust store files and passwords. 
	 * 
	 * @param keyStoreFilePath Keystore file path.
	 * @param keyStorePassword Keystore password.
	 * @param trustStoreFilePath Truststore file path.
	 * @param trustStorePassword Truststore password.
	 * @return SSLContext.
	 */
	public static SSLContext getSSLContext(String keyStoreFilePath, String keyStorePassword, String trustStoreFilePath,
			String trustStorePassword) throws Exception {
		InputStream keyStoreInStream = new FileInputStream(keyStoreFilePath);
		// If this open throws, the key store stream opened above is closed before rethrowing.
		InputStream trustStoreInStream;
		try {
			trustStoreInStream = new FileInputStream(trustStoreFilePath);
		} catch (Exception e) {
			IOUtil.closeStream(keyStoreInStream);
			throw e;
		}
		return getSSLContext(keyStoreInStream, keyStorePassword, trustStoreInStream, trustStorePassword);
	}

	public static void createSSLContextForClient(String keyStoreFilePath, String keyStorePassword) throws Exception{
		// Replaces the shared client context used by createClientSSLEngine(String, int); this must
		// run before any client engine is created.
		sslContext_client = getSSLContext(keyStoreFilePath, keyStorePassword);
	}

	public static SSLContext getSSLContextForClient(){
		// Null until createSSLContextForClient has succeeded.
		return sslContext_client;
	}

	/**
	 * Creates server SSLEngine from SSLContext. Default value for client mode is false, but setting it to false explicitly for readability. Also setting client auth to false by default.
	 * @param sslContext
	 * @return SSLEngine. 
	 */
	public static SSLEngine createServerSSLEngine(SSLContext sslContext){
		SSLEngine sslEngine = sslContext.createSSLEngine();
		sslEngine.setUseClientMode(false);
		sslEngine.setNeedClientAuth(false);
		return sslEngine;
	}
	
	/**
	 * Creates client SSLEngine from SSLContext with hostName and port.
	 * @param hostName address.
	 * @param port
	 * @param sslContext
	 * @return SSLEngine. 
	 */
	private static SSLEngine createClientSSLEngine(SSLContext sslContext, String hostName, int port){
		// Passing host and port lets the engine reuse sessions and supplies the peer name that
		// hostname checks use.
		SSLEngine sslEngine = sslContext.createSSLEngine(hostName, port);
		sslEngine.setUseClientMode(true);

		// A '.' followed by a letter means the host is a domain name rather than an IP
		Matcher matcher = DOMAIN_PATTERN.matcher(hostName);
		if(matcher.matches()){
			// A new SSLParameters replaces the engine's parameters as a whole, so protocol and
			// cipher settings go back to the SSLParameters defaults rather than the engine's.
			SSLParameters sslParams = new SSLParameters();
			sslParams.setEndpointIdentificationAlgorithm(HTTPS_ALGORITHM);
			sslEngine.setSSLParameters(sslParams);
		}

		return sslEngine;
	}
	
	/**
	 * Create client SSLEngine with hostName and port using default SSLContext for client.
	 * @param host
	 * @param port
	 * @return SSLEngine.
	 */
	public static SSLEngine createClientSSLEngine(String host, int port){
		return createClientSSLEngine(getSSLContextForClient(), host, port);
	}

	/**
	 * Initiates SSL handshake process.
	 * @param sslEngine
	 * @param selector
	 * @param uniqueKey
	 */
	public static void initHandshake(SSLEngine sslEngine, Selector selector, String uniqueKey) throws Exception{
		LOGGER.log(Level.INFO, "Handshake process started for {0}", uniqueKey);
		sslEngine.beginHandshake();
		processHandshake(sslEngine, selector, uniqueKey);
		LOGGER.log(Level.INFO, "Handshake process completed for {0}", uniqueKey);
	}

	/**
	 * Handshake status is checked in the SSLEngine and wrap and unwrap status are executed accordingly. 
	 * @param sslEngine
	 * @param selector
	 * @param uniqueKey
	 */
	private static void processHandshake(SSLEngine sslEngine, Selector selector, String uniqueKey) throws Exception{
		SSLEngineResult.HandshakeStatus handshakeStatus = sslEngine.getHandshakeStatus();
		int appBufSize = sslEngine.getSession().getApplicationBufferSize();
		int netBufSize = sslEngine.getSession().getPacketBufferSize();
		LOGGER.log(Level.INFO, "Application buffer size :: {0} Network buffer size :: {1}", new Object[] {appBufSize, netBufSize});
		// The handshake wraps this empty buffer; only handshake records are produced and no
		// application bytes are sent.
		ByteBuffer decryptedReadBuf = ByteBuffer.allocate(appBufSize);
		ByteBuffer decryptedWriteBuf = ByteBuffer.allocate(appBufSize);
		ByteBuffer encryptedReadBuf = ByteBuffer.allocate(netBufSize);
		ByteBuffer encryptedWriteBuf = ByteBuffer.allocate(netBufSize);
		
		long startTime = DateUtil.getCurrentTimeMillis();
		// Hard limit of 10 seconds (10 * 1000 ms) for the whole handshake; a state that keeps
		// looping without progress ends in CONNECTION_TIMEOUT below.
		long timeOutAt = startTime + 10*1000;
		while(DateUtil.getCurrentTimeMillis() < timeOutAt){
			handshakeStatus = sslEngine.getHandshakeStatus();

			switch (handshakeStatus){
			case NOT_HANDSHAKING :
			{
				LOGGER.log(Level.FINEST, "NOT_HANDSHAKING for {0}", uniqueKey);
				return; // Nego completed - Quit from here
			}
			case FINISHED :
			{
				LOGGER.log(Level.FINEST, "FINISHED for {0}", uniqueKey);
				return; // Nego completed - Quit from here
			}
			case NEED_TASK:
			{
				LOGGER.log(Level.FINEST, "NEED_TASK for {0}", uniqueKey);
				runDelegatedTasks(sslEngine);
				break;
			}
			case NEED_WRAP:
			{
				LOGGER.log(Level.FINEST, "NEED_WRAP for {0}", uniqueKey);
				// Each wrap starts from an empty packet buffer, so the previous record must
				// already have been written by afterWrap.
				encryptedWriteBuf.clear();
				SSLEngineResult sslEngineResult = sslEngine.wrap(decryptedWriteBuf, encryptedWriteBuf);
				afterWrap(sslEngineResult, selector, encryptedWriteBuf, uniqueKey);
				break;
			}
			case NEED_UNWRAP:
			{
				LOGGER.log(Level.FINEST, "NEED_UNWRAP for {0}", uniqueKey);
				// May return with nothing read if no key is readable within 500 ms; unwrap then
				// reports underflow and the loop simply tries again.
				readFromSocketChannel(selector, encryptedReadBuf);
				encryptedReadBuf.flip();
				SSLEngineResult sslEngineResult = sslEngine.unwrap(encryptedReadBuf, decryptedReadBuf);
				LOGGER.log(Level.FINEST, "SSLEngineResult unwrap status - {0}", sslEngineResult.getStatus());
				// Compact keeps bytes of a partial record for the next unwrap; the buffer ends in
				// write mode, ready for the next read.
				encryptedReadBuf.compact();
				break;
			}
			}
		}

		throw new LogException(LogException.LogErrorCodes.CONNECTION_TIMEOUT, "unable to handshake with in 10 seconds");
	}
	
	/**
	 * Read event is observed from the socket channels registered with selector. Encrypted bytes are read from channel into encryptedReadBuffer.
	 * @param selector
	 * @param encryptedReadBuf inputbuffer
	 * @return readBytes
	 */
	public static int readFromSocketChannel(Selector selector, ByteBuffer encryptedReadBuf) throws Exception{
		int readBytes = -1;
		// Locking the selector serializes select and selectedKeys iteration across threads sharing
		// it, since the selected-key set is not thread-safe.
		synchronized (selector) {
			selector.select(500);
			Iterator<SelectionKey> it = selector.selectedKeys().iterator();
			while(it.hasNext()){
				SelectionKey key = it.next();
				if(key.isReadable()){
					// With several readable keys, every one reads into the same buffer and only
					// the last count is returned.
					readBytes = getLogSocketChannelFromKey(key).read(encryptedReadBuf);
				}
				// Selected keys must be removed by hand, or they would be reported again on the
				// next select.
				it.remove();
			}
		}
		LOGGER.log(Level.FINEST, "Read bytes - {0}", readBytes);

		return readBytes;
	}

	/**
	 * Read the LogChannel from the key object. If not found, attach an LogChannel to the Key Object. 
	 * @param key
	 * @return LogSocketChannel.
	 */
	public static LogSocketChannel getLogSocketChannelFromKey(SelectionKey key){
		LogSocketChannel logSocketChannel = (LogSocketChannel) key.attachment();
		if(logSocketChannel == null){
			// The first access wraps the channel once and caches it on the key, so later reads and
			// writes share the same LogSocketChannel.
			logSocketChannel = new LogSocketChannel(key.channel());
			key.attach(logSocketChannel);
			LOGGER.log(Level.FINE, "Attached SocketChannel to key Object");
		}
		return logSocketChannel;
	}

	/**
	 * Status in SSLEngineResult is checked and accordingly, encrypted bytes are written to SocketChannel.
	 * @param sslEngineResult
	 * @param selector
	 * @param encryptedWriteBuf
	 * @param uniqueKey
	 */
	public static void afterWrap(SSLEngineResult sslEngineResult, Selector selector, ByteBuffer encryptedWriteBuf, String uniqueKey) throws Exception{
		Status status = sslEngineResult.getStatus();
		LOGGER.log(Level.FINEST, "SSLEngineResult unwrap status - {0}", sslEngineResult.getStatus());

		// Only OK sends bytes; BUFFER_OVERFLOW and BUFFER_UNDERFLOW are ignored here, and the
		// engine's handshake status drives the next step.
		if(status == Status.OK){
			encryptedWriteBuf.flip();
			while (encryptedWriteBuf.hasRemaining()) {
				writeToSocketChannel(selector, encryptedWriteBuf, uniqueKey);
			}
		} else if(status == Status.CLOSED){
			throw new LogException(SSL_ENGINE_STOPPED, "SSLEngine is closed");
		}
	}
	
	/**
	 * Runs the tasks delegated by the SSLEngine in the current thread so the handshake can continue.
	 * @param sslEngine
	 */
	public static void runDelegatedTasks(SSLEngine sslEngine){
		Runnable task;
		// Tasks run on the calling thread and block it until they finish; the handshake cannot
		// advance until getDelegatedTask returns null.
		while((task = sslEngine.getDelegatedTask()) != null){
			LOGGER.log(Level.FINE, task.toString());
			task.run();
		}
	}

	/**
	 * Check whether buffer underflow happened or not and handle it. 
	 * @param engine
	 * @param buffer
	 * @return replaceBuffer
	 */
	public static ByteBuffer handleBufferUnderflow(SSLEngine engine, ByteBuffer buffer) {
		// When the limit already exceeds the packet size, the data is only incomplete, so the same
		// buffer is returned and the next read adds to it.
		if (engine.getSession().getPacketBufferSize() < buffer.limit()) {
			return buffer;
		} else {
			ByteBuffer replaceBuffer = enlargePacketBuffer(engine, buffer);
			// The buffer is in write mode after compact; flip makes its pending bytes readable so
			// they are copied into the larger buffer.
			buffer.flip();
			replaceBuffer.put(buffer);
			return replaceBuffer;
		}
	}

	/**
	 * Enlarge the buffer size
	 * @param engine
	 * @param buffer
	 * @return
	 */
	public static ByteBuffer enlargePacketBuffer(SSLEngine engine, ByteBuffer buffer) {
		return enlargeBuffer(buffer, engine.getSession().getPacketBufferSize());
	}

	/**
	 * Enlarge the application buffer size
	 * @param engine
	 * @param buffer
	 * @return
	 */
	public static ByteBuffer enlargeApplicationBuffer(SSLEngine engine, ByteBuffer buffer) {
		return enlargeBuffer(buffer, engine.getSession().getApplicationBufferSize());
	}

	/**
	 * Compares sessionProposedCapacity with buffer's capacity. If buffer's capacity is smaller,
	 * returns a buffer with the proposed capacity. If it's equal or larger, returns a buffer
	 * with capacity twice the size of the initial one.
	 * 
	 * @param buffer
	 *            - the buffer to be enlarged.
	 * @param sessionProposedCapacity
	 *            - the minimum size of the new buffer, proposed by {@link javax.net.ssl.SSLSession}.
	 * @return A new buffer with a larger capacity.
	 */
	private static ByteBuffer enlargeBuffer(ByteBuffer buffer, int sessionProposedCapacity) {
		// The result is always a new empty buffer; callers must copy any pending data themselves.
		// Example: capacity 16709 and proposed 16709 gives 33418.
		if (sessionProposedCapacity > buffer.capacity()) {
			buffer = ByteBuffer.allocate(sessionProposedCapacity);
		} else {
			buffer = ByteBuffer.allocate(buffer.capacity() * 2);
		}
		return buffer;
	}

	/**
	 * Create buffers and call this method to check handshake.
	 * 
	 * @param logChannel
	 * @param engine
	 * @param uniqueKey
	 */
	public static boolean doServerHandshake(LogChannel logChannel, SSLEngine engine, String uniqueKey)
			throws Exception{
		int appBufferSize = engine.getSession().getApplicationBufferSize();
		int netBufferSize = engine.getSession().getPacketBufferSize();
		ByteBuffer decryptedWriteBuf = ByteBuffer.allocate(appBufferSize);
		ByteBuffer decryptedReadBuf = ByteBuffer.allocate(appBufferSize);
		ByteBuffer encryptedWriteBuf = ByteBuffer.allocate(netBufferSize);
		ByteBuffer encryptedReadBuf = ByteBuffer.allocate(netBufferSize);
		HandshakeStatus handshakeStatus = engine.getHandshakeStatus();
		// The loop is limited to 10 seconds, like the client handshake; it ends on FINISHED,
		// NOT_HANDSHAKING, return false or an exception.
		long timeOutAt = DateUtil.getCurrentTimeMillis() + 10*1000;
		while (handshakeStatus != HandshakeStatus.FINISHED && handshakeStatus != HandshakeStatus.NOT_HANDSHAKING) {
			if (DateUtil.getCurrentTimeMillis() >= timeOutAt) {
				throw new LogException(LogException.LogErrorCodes.CONNECTION_TIMEOUT, "unable to handshake with in 10 seconds");
			}
			switch (handshakeStatus) {
			case NEED_UNWRAP:
				// A negative count means end of stream: the peer closed before or during the
				// handshake.
				if (logChannel.read(encryptedReadBuf) < 0) {
					LOGGER.log(Level.INFO, "No message read from socket channel for :{0}", uniqueKey);
					if (engine.isInboundDone() && engine.isOutboundDone()) {
						LOGGER.log(Level.INFO, "SSL Engine will not consume or produce network data anymore for :{0}. Could be port monitoring call.", uniqueKey);
						throw new LogException(SSL_ENGINE_STOPPED, "SSL Engine stopped");
					}
					try {
						// closeInbound throws when no close_notify was received, which is expected
						// on end of stream, so it is logged and ignored.
						engine.closeInbound();
					} catch (SSLException e) {
						LOGGER.log(Level.WARNING, "This engine was forced to close inbound, without having received the proper SSL/TLS close notification message from the peer, due to end of stream. for :{0}", uniqueKey);
					}
					// After both directions are closed the engine usually asks for NEED_WRAP to
					// send its own close_notify, which the loop then writes.
					engine.closeOutbound();
					handshakeStatus = engine.getHandshakeStatus();
					break;
				}
				encryptedReadBuf.flip();
				SSLEngineResult result;
				try {
					result = engine.unwrap(encryptedReadBuf, decryptedReadBuf);
					// Compact keeps leftover bytes from a partial record for the next unwrap and
					// returns the buffer to write mode for the next read.
					encryptedReadBuf.compact();
					handshakeStatus = result.getHandshakeStatus();
				} catch (SSLException sslException) {
					// On a protocol error the outbound side is closed so the engine can wrap an
					// alert before stopping.
					engine.closeOutbound();
					handshakeStatus = engine.getHandshakeStatus();
					break;
				}
				switch (result.getStatus()) {
				case OK:
					break;
				case BUFFER_OVERFLOW:
					// Will occur when application data is bigger than one packet
					decryptedReadBuf = enlargeApplicationBuffer(engine, decryptedReadBuf);
					break;
				case BUFFER_UNDERFLOW:
					// Will occur when either no data was read from the peer or when the
					// socketChannel buffer didn't have enough room for all the data.
					encryptedReadBuf = handleBufferUnderflow(engine, encryptedReadBuf);
					break;
				case CLOSED:
					if (engine.isOutboundDone()) {
						LOGGER.log(Level.INFO, "SSL Engine will not produce network data anymore for :{0}", uniqueKey);
						// Return false means the peer closed the session and no handshake was
						// completed.
						return false;
					} else {
						engine.closeOutbound();
						// Get close message
						handshakeStatus = engine.getHandshakeStatus();
						break;
					}
				default:// Cannot occur
					throw new IllegalStateException("Invalid SSL status: " + result.getStatus());
				}
				break;
			case NEED_WRAP:
				// Empty the local network packet buffer.
				encryptedWriteBuf.clear();
				try {
					result = engine.wrap(decryptedWriteBuf, encryptedWriteBuf);
					handshakeStatus = result.getHandshakeStatus();
				} catch (SSLException sslException) {
					engine.closeOutbound();
					handshakeStatus = engine.getHandshakeStatus();
					break;
				}
				switch (result.getStatus()) {
				case OK:
					encryptedWriteBuf.flip();
					// Send the handshaking data to peer through the socketChannel.
					while (encryptedWriteBuf.hasRemaining()) {
						// Writes repeat until every byte of the record is sent, because one
						// channel write may send only part of it.
						logChannel.write(encryptedWriteBuf);
					}
					break;
					// Handle other status: BUFFER_OVERFLOW,BUFFER_UNDERFLOW,CLOSED
				case BUFFER_OVERFLOW:
					// Will occur if there is not enough space in encryptedWriteBuf to write all
					// the data that would be generated by the method wrap.
					encryptedWriteBuf = enlargePacketBuffer(engine, encryptedWriteBuf);
					break;
				case BUFFER_UNDERFLOW:
					throw new SSLException("Buffer underflow occured after a wrap");
				case CLOSED:
					try {
						// CLOSED may still have produced a close_notify or alert in the buffer, so
						// it is sent before stopping.
						encryptedWriteBuf.flip();
						while (encryptedWriteBuf.hasRemaining()) {
							logChannel.write(encryptedWriteBuf);
						}
						// At this point the handshake status will probably be NEED_UNWRAP
						// so we make sure that encryptedReadBuf is clear to read.
						encryptedReadBuf.clear();
					} catch (Exception e) {
						// A failed write is swallowed and the loop continues with the engine's
						// current status.
						handshakeStatus = engine.getHandshakeStatus();
					}
					break;
				default:
					throw new IllegalStateException("Invalid SSL status: " + result.getStatus());
				}
				break;
			case NEED_TASK:
				// Delegated tasks
				runDelegatedTasks(engine);
				handshakeStatus = engine.getHandshakeStatus();
				break;
			case NOT_HANDSHAKING:
				// Handshake is done
				break;
			case FINISHED:
				break;
			default:// Cannot occur
				throw new IllegalStateException("Invalid SSL status: " + handshakeStatus);
			}
		}
		return !engine.isOutboundDone();
	}

	public static void writeToSocketChannel(Selector selector, ByteBuffer encryptedWriteBuf, String uniqueKey) throws Exception{
		int writenBytes = -1;
		synchronized (selector) {
			// Waits at most 500 ms, not the 10 seconds the exception message states.
			int count = selector.select(500);
			Iterator<SelectionKey> it = selector.selectedKeys().iterator();
			// Fails only when nothing was selected; if keys were selected but none was writable,
			// nothing is written and no error is raised.
			if(count == 0 && !it.hasNext()){
				LOGGER.log(Level.SEVERE, "No channel is ready for write operation");
				throw new LogManagerException(CHANNEL_NOT_READY, "Channel is not ready within 10 secs");
			}
			while (it.hasNext()) {
				SelectionKey key = it.next();
				if (key.isWritable()) {
					writenBytes = getLogSocketChannelFromKey(key).write(encryptedWriteBuf);
				}
				// Removed after each use so the same key is not handled again on the next select.
				it.remove();
			}
			LOGGER.log(Level.FINEST, "Written bytes - {0}", writenBytes);
		}
	}
}

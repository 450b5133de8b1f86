/*
 * Shares one non-blocking socket connection, wrapped in a Selector, among all LogManagers whose
 * header has the same org, service, account and app IP and that target the same host and port.
 * getSocketConnection reuses the Selector for that key while it is open and its key is valid; it
 * counts the user and adds the LogManager to the Selector's SocketResponseReader. Otherwise
 * newSocketConnection connects, starts a TLS handshake when a client SSL context exists, and
 * registers a new response reader. close decrements the count and tears down only at zero, while
 * remove tears down at once. Three static maps hold the shared state, changed under CREATE_LOCK.
 */
package com.zoho.logs.manager;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.manager.communication.CommunicationUtil;
import com.zoho.logs.manager.communication.LogChannel;
import com.zoho.logs.manager.communication.LogSocketChannel;
import com.zoho.logs.manager.executor.LogManagerSocketReader;
import com.zoho.logs.manager.reader.SocketResponseReader;
import com.zoho.logs.manager.util.SSLUtil;

import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;

public class SocketConnectionManager {
    private static final Logger LOGGER = Logger.getLogger(SocketConnectionManager.class.getName());
    /**
     * The true argument makes these fair locks, granting waiting threads in arrival order. close
     * and remove take CREATE_LOCK before CLOSE_LOCK in the same order, so they cannot block each
     * other in reverse.
     */
    private static final ReentrantLock CREATE_LOCK = new ReentrantLock(true);
    private static final ReentrantLock CLOSE_LOCK = new ReentrantLock(true);
    private static final ReentrantLock SERVICE_LOCK = new ReentrantLock(true);
    /**
     * selectorKeyMap, socketConnectionCount and, through the Selector, selectorVsSSLEngine
     * describe the same connection. They are filled together, and removeKeyfromMap drops all of
     * them.
     */
    private static Map<String, Selector> selectorKeyMap = new ConcurrentHashMap<String, Selector>();
    private static Map<Selector, SSLEngine> selectorVsSSLEngine = new ConcurrentHashMap<Selector, SSLEngine>();
    private static Map<String, AtomicInteger> socketConnectionCount = new ConcurrentHashMap<String, AtomicInteger>();

    public static Selector getSocketConnection(LogManager logManager, String host, int port) throws Exception {
        LogHeaderConf header = logManager.getLogHeaderConf();
        String key = getKey(header.getOrgId(), header.getServiceName(),
                host, port, header.getAccount(), header.getAppIpAddress());
        CREATE_LOCK.lock();
        try {
            // A count whose Selector is dead falls through to newSocketConnection, which replaces
            // both the Selector and the count, reset to 1, for this key.
            AtomicInteger count = socketConnectionCount.get(key);
            if (count != null) {
                Selector selector = selectorKeyMap.get(key);
                if (isKeysValid(selector)) {
                    LOGGER.log(Level.INFO, "Old Selector provided");
                    count.incrementAndGet();
                    LOGGER.log(Level.INFO, "Adding the logManager instance in the existing(old) response reader");
                    SocketResponseReader sockRespReader = LogManagerSocketReader.getSocketReader(selector);
                    if(sockRespReader != null){
                        sockRespReader.addLogManagerInList(logManager);
                    }
                    return selector;
                }
            }
            return newSocketConnection(key, logManager, host, port);
        } finally {
            CREATE_LOCK.unlock();
        }
    }

    private static boolean isKeysValid(Selector selector) {
        try {
            // createNIOSocket registers one channel per Selector, so the first key's validity
            // reflects that channel. An empty key set makes next() throw, which the catch turns
            // into false, as it does for any other failure.
            return selector.isOpen() && selector.keys().iterator().next().isValid();
        } catch (Exception e) {
        }
        return false;
    }

    private static Selector newSocketConnection(String key, LogManager logManager, String host, int port) throws Exception {
        LogHeaderConf header =  logManager.getLogHeaderConf();
        boolean isException = false;
        Selector selector = null;
        try {
            LOGGER.log(Level.INFO, "Opening socket connection for {0}:{1} - {2}", new Object[]{host, port, header.getUniqueKey()});
            selector = createNIOSocket(host, port);
            // The maps are filled before the handshake so that, on failure, removeKeyfromMap can
            // clear them. The finally block then also closes the channel and selector.
            selectorKeyMap.put(key, selector);
            socketConnectionCount.put(key, new AtomicInteger(1));
            // The engine is stored per Selector so getSSLEngine can find it later for this
            // connection.
            if(SSLUtil.getSSLContextForClient() != null) {
                SSLEngine sslEngine = SSLUtil.createClientSSLEngine(host, port);
                SSLUtil.initHandshake(sslEngine, selector,  header.getUniqueKey());
                selectorVsSSLEngine.put(selector, sslEngine);
            }
            LOGGER.log(Level.INFO, "Selector: {0}", selector);
            LOGGER.log(Level.INFO, "Registering the selector to the response reader & its logManager instance");
            LogManagerSocketReader.addSocketReader(new SocketResponseReader(selector),logManager);
            return selector;
        } catch (Exception e) {
            isException = true;
            removeKeyfromMap(key);
            throw e;
        } finally {
            if (isException) {
                IOUtil.closeChannelAndSelector(selector, key);
            }
        }
    }

    public static boolean close(Selector selector, LogHeaderConf headerConf, String host, int port) {
        String key = getKey(headerConf.getOrgId(), headerConf.getServiceName(),
                host, port, headerConf.getAccount(), headerConf.getAppIpAddress());
        CREATE_LOCK.lock();
        CLOSE_LOCK.lock();
        try {
            AtomicInteger count = socketConnectionCount.get(key);
            // An unknown key, such as one already cleared by remove, counts as closed.
            if (count == null) {
                return true;
            }
            count.decrementAndGet();
            // When the last user closes, the map entries for the key are removed, so a later
            // getSocketConnection with this key finds no count and opens a new connection.
            if (count.get() == 0) {
                String serviceName = headerConf.getServiceName();
                LOGGER.log(Level.INFO, "Closing the DataOutputStream for {0}", serviceName);
                IOUtil.closeChannelAndSelector(selector, serviceName);
                removeKeyfromMap(key);
                LOGGER.log(Level.INFO, "Closed the socketwriter for {0}" , serviceName);
                return true;
            }
            // false tells the caller that other LogManagers still use the connection.
            return false;
        } finally {
            CLOSE_LOCK.unlock();
            CREATE_LOCK.unlock();
        }
    }

    /**
     * Unlike close, this ignores the user count and closes the connection at once for every sharer
     * of the key.
     */
    public static void remove(Selector selector, LogHeaderConf headerConf, String host, int port) {
        String key = getKey(headerConf.getOrgId(), headerConf.getServiceName(),
                host, port, headerConf.getAccount(), headerConf.getAppIpAddress());
        CREATE_LOCK.lock();
        CLOSE_LOCK.lock();
        try {
            IOUtil.closeChannelAndSelector(selector, headerConf.getServiceName());
            removeKeyfromMap(key);
        } finally {
            CLOSE_LOCK.unlock();
            CREATE_LOCK.unlock();
        }
    }

    private static void removeKeyfromMap(String key) {
        Selector selector = selectorKeyMap.remove(key);
        if (selector != null) {
            socketConnectionCount.remove(key);
            selectorVsSSLEngine.remove(selector);
            LogManagerSocketReader.removeSocketReader(selector);
            LOGGER.log(Level.INFO, "Cleared the map entries for the key {0}", key);
        }
    }

    private static String getKey(String orgId, String serviceName, String host, int port, String account, String appIp) {
        // Any differing value, such as another port for the same service, yields a different key
        // and so a separate connection.
        return StringUtil.combineStrings("#", orgId, serviceName, host, port, account, appIp);
    }

    public static Selector createNIOSocket(String host, int port) throws Exception {
        LogChannel logChannel = null;
        Selector selector = null;
        try {
            logChannel = connectSocketChannel(host, port);
            selector = Selector.open();
            // Registering for both read and write lets selection report the channel as ready for
            // either operation.
            logChannel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
            return selector;
        } catch (Exception e) {
            try {
                CommunicationUtil.closeLogChannel(logChannel);
                IOUtil.close(selector);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception while closing socket channel & selector", ex);
            }
            throw e;
        }
    }


    public static LogSocketChannel connectSocketChannel(String host, int port) throws Exception {
        SocketChannel socketChannel = null;
        try {
            socketChannel = SocketChannel.open();
            // The non-blocking connect returns at once, so finishConnect is polled in a tight
            // loop, without sleeping, until it succeeds or 10 seconds pass. For example, a connect
            // started at 5000 ms that is still pending at 15000 ms throws CONNECTION_TIMEOUT.
            socketChannel.configureBlocking(false);
            socketChannel.connect(new InetSocketAddress(host, port));
            long st = DateUtil.getCurrentTimeMillis();
            long timeOutAt = st + 10000;
            while(!socketChannel.finishConnect())
            {
                if(DateUtil.getCurrentTimeMillis() >= timeOutAt) {
                    throw new LogException(LogException.LogErrorCodes.CONNECTION_TIMEOUT, "unable to connect with in 10 seconds");
                }
                LOGGER.log(Level.FINEST, "Waiting for socket to get connected");
            }
            long timeTaken = DateUtil.getCurrentTimeMillis() - st;
            LOGGER.log(Level.INFO, "Time taken to establish a connection to host:{0}, port:{1}, timetaken:{2}", new Object[]{host, port, timeTaken});
            return new LogSocketChannel(socketChannel);
        } catch (Exception e) {
            // The channel is closed on any failure, including the timeout, before the exception is
            // rethrown.
            try {
                IOUtil.close(socketChannel);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception while closing socket channel", ex);
            }
            throw e;
        }
    }

    public static SSLEngine getSSLEngine(Selector selector) {
        return selectorVsSSLEngine.get(selector);
    }

    public static Map<Selector, SSLEngine> getSelectorVsSSLEngine() {
        // Returns the live shared map rather than a copy, so callers see later changes and can
        // alter the registered engines.
        return selectorVsSSLEngine;
    }

}

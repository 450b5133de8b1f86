/*
 * Runs a background thread that listens for UDP packets on a fixed port and either refreshes the
 * agent's dynamic config from the server or answers top-message requests. init builds the single
 * instance, binds the socket and starts the thread; if binding fails the exception is swallowed
 * and no listener runs. For each packet, run asks notifyListenerIfNeeded whether a refresh is due:
 * a packet from an address that is not a known console server, or the exact text "true" from a
 * known one, means refresh, while any other text from a known server is parsed as JSON by
 * processServerNotification. One packet buffer is reused for every receive, so its contents are
 * only valid until the next receive.
 */
package com.zoho.logs.logclient.v2.config;

import com.zoho.logs.common.json.JacksonLibrary;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.thread.AppThread;
import com.zoho.logs.logclient.containers.IPAddressAndPort;
import com.zoho.logs.logclient.v2.throttling.TopMessageCounterManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigRefreshListener extends AppThread {
	private static final Logger LOGGER = Logger.getLogger(ConfigRefreshListener.class.getName());
	/**
	 * Fixed UDP port bound by the constructor; binding fails with a SocketException if another
	 * socket already holds it.
	 */
	public static final int PORT = 6111;
	/**
	 * Replaced by init on every call.
	 */
	private static ConfigRefreshListener instance;

	/**
	 * Receive buffer size in bytes; any part of a longer datagram past this length is discarded by
	 * receive.
	 */
	private static final int MAX_LENGTH = 1024;
	// Create a socket to listen on the port.

	final private DatagramSocket datagramSocket;
	/**
	 * Shared by every loop pass; receive refills its buffer and resets its length and source
	 * address.
	 */
	final private DatagramPacket dp;

	/**
	 * A bind failure is silently ignored, leaving no listener thread running.
	 */
	static synchronized public void init() {
		try {
			instance = new ConfigRefreshListener();
			instance.start();
		} catch (SocketException e) {
			;//No need to handle the exception
		}
	}

	private ConfigRefreshListener() throws SocketException {
		datagramSocket = new DatagramSocket(PORT);
		dp = new DatagramPacket(new byte[MAX_LENGTH], MAX_LENGTH);
	}

	public void run() {
		// Now loop forever, waiting to receive notification packets.
		//noinspection InfiniteLoopStatement
		while (true) {
			try {

				// Blocks until a datagram arrives; an IOException just moves on to the next
				// receive.
				datagramSocket.receive(dp);
				LOGGER.log(Level.FINE, "Received notification packet.");
				boolean isRefreshConfigNeeded = notifyListenerIfNeeded();
				refreshConfIfNeeded(isRefreshConfigNeeded);

			} catch (IOException e) {
				;//No need to throw any exception
			}
		}

	}

	private void refreshConfIfNeeded(boolean isRefreshFromServerNeeded) {
		if (isRefreshFromServerNeeded) {
			AgentDynamicConfigManager.refreshFromServer();
		}
	}

	/**
	 * Returns true when the caller should refresh, e.g. "true" from a console server gives true, a
	 * JSON payload from it gives false after handling, and any packet from an unknown address
	 * gives true.
	 */
	private boolean notifyListenerIfNeeded() {
		String srcIP = this.dp.getAddress().getHostAddress();
		IPAddressAndPort consoleServer = AgentDynamicConfigManager.agentDynamicConfig.getConsoleServer(srcIP);
		if (consoleServer != null) {
			byte[] data = dp.getData();
			// Decodes only the received length with the platform default charset, ignoring stale
			// bytes left from earlier, longer packets.
			String receivedStr = new String(data, 0, dp.getLength());

			if (!receivedStr.equals("true")) {
				processServerNotification(consoleServer,receivedStr);
				return false;
			}
		}
		return true;
	}


	private void processServerNotification(IPAddressAndPort consoleServer ,String receivedStr) {
		try {
			// Parse errors, and any failure below, end in the warning log in the catch block
			// rather than stopping the thread.
			AgentDynamicConfig.NotifyListenerConfig notifyListenerConf = (AgentDynamicConfig.NotifyListenerConfig) JacksonLibrary.MAPPER.readValue(receivedStr, AgentDynamicConfig.NotifyListenerConfig.class);

			// Notifications meant for another account are dropped without action.
			if(isSameInstanceOfAppServer(notifyListenerConf)) {

				// The listener type's own flag decides whether a server refresh runs before the
				// type-specific handling.
				refreshConfIfNeeded(notifyListenerConf.listenerType.isRefreshConfigNeeded);

				switch (notifyListenerConf.listenerType) {
					case GET_TOP_MESSAGES:
						// If the payload carries some other notification type, this cast throws
						// and is logged as a warning.
						AgentDynamicConfig.NotifyListenerConfig.GetTopMessagesNotificationInfo notificationInfo = (AgentDynamicConfig.NotifyListenerConfig.GetTopMessagesNotificationInfo) notifyListenerConf.notificationData;
						String logType = notificationInfo.logType;
						int sampleTimeInSec = notificationInfo.timeInterval;
						int noOfMessages = notificationInfo.messageLimit;
						LOGGER.log(Level.INFO, "Get Top Rate Messages Listener notified with the data {0}", notificationInfo);
						JSONObject topRateMsgResp = TopMessageCounterManager.processRequest(logType, sampleTimeInSec, noOfMessages);
						// The reply goes back to the console server that sent the packet, tagged
						// with the request id so the server can match it.
						TopMessageCounterManager.sendTopMessagesToServer(consoleServer, notificationInfo.reqId, logType, topRateMsgResp);
						break;
					default:
						break;
				} 
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Unable to read Notification data/notify listener", e);
		}
	}

	/**
	 * True only when the notification names an account and it equals this host's account.
	 */
	private boolean isSameInstanceOfAppServer(AgentDynamicConfig.NotifyListenerConfig notifyListenerConf){
		return notifyListenerConf.notificationData.getAccount() != null && notifyListenerConf.notificationData.getAccount().equals(CommonUtil.getHostAccount());
	}

}

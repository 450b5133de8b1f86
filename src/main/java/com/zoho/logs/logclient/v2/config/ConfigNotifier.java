/*
 * Subclasses call subscribeForNotification and implement processNotification. After each config
 * change the manager calls processModification: returning false unsubscribes, while an exception
 * is logged and keeps the subscription.
 */
package com.zoho.logs.logclient.v2.config;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ConfigNotifier {
	private static final Logger LOGGER = Logger.getLogger(ConfigNotifier.class.getName());
	
	public final boolean processModification() {
		try {
			return processNotification();
		} 
		catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception while procesing notification", exp);
			return true;
		}
	}

	protected void subscribeForNotification() {
		AgentDynamicConfigManager.registerForConfigNotification(this);
	}

	protected abstract boolean processNotification();
}

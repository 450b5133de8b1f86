/*
 * LogSource that hands each log map to a java.util.logging Logger obtained for its id key.
 */
package com.zoho.logs.logclient.v2.source;

import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.local.LocalLoggingManager;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LocalLoggingSource extends LogSource {

	private final Logger localLogger;

	public LocalLoggingSource(ProjectServiceLogTypeNames idKey) throws IOException {
		super(idKey);
		localLogger = LocalLoggingManager.getLogger(idKey);
	}

	@Override
	protected boolean log0(ZLMap log) {
		// Logged at SEVERE with an empty message and the map as the only parameter; always reports
		// success, so no drop is counted.
		localLogger.log(Level.SEVERE, "", log);
		return true;
	}
}

package com.zoho.logs.manager.util;

import com.zoho.logs.manager.kafka.CommonMMOrServerConf;

/**
 * ServerIdentifier identifies the running place of the log manager.
 *
 */
public class ServerIdentifier {
	public enum RunningPlace{
		MULTIMASTER, LOGSERVER
	}

	private static RunningPlace runningPlace;
	
	/**
	 * Picking LOGSERVER or MULTIMASTER also switches the Kafka setup to that place's
	 * implementation.
	 */
	public static void setRunningPlace(RunningPlace runningPlace) {
		ServerIdentifier.runningPlace = runningPlace;
		if(isLogServer() || isMultiMaster()) {
			CommonMMOrServerConf.setLogServerOrMMImplementationForKafka();
		}
	}
	
	public static boolean isLogServer() {
		return checkServerType(RunningPlace.LOGSERVER);
	}

	public static boolean isMultiMaster() {
		return checkServerType(RunningPlace.MULTIMASTER);
	}

	private static boolean checkServerType(RunningPlace runningPlaceArg) {
		// Before setRunningPlace is called, both isLogServer and isMultiMaster return false.
		if(runningPlace == null) {
			return false;
		} 
		return runningPlace == runningPlaceArg;
	}
}

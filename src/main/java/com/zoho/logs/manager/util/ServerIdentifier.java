/*
 * Keeps in one static field which of the two enum places the process runs in, and answers place
 * checks against it. Both checks return false until setRunningPlace has been called.
 */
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
	
	public static void setRunningPlace(RunningPlace runningPlace) {
		ServerIdentifier.runningPlace = runningPlace;
		// Only the LOGSERVER place triggers the Kafka setup hook; setting MULTIMASTER changes just
		// the stored field.
		if(isLogServer()) {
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
		if(runningPlace == null) {
			return false;
		} 
		return runningPlace == runningPlaceArg;
	}
}

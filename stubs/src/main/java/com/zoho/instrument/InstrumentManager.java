// Stand-in for the application server's instrumentation (not on any registry): keeps the logs consumer and hands it each request's ID.
package com.zoho.instrument;

import java.util.function.Consumer;

public class InstrumentManager {

	private static Consumer<Object> logsConsumer;

	public static void setLogsConsumer(Consumer<Object> consumer) {
		logsConsumer = consumer;
	}

	/** The instrumentation starts a request on the current thread. */
	public static void startRequest(String requestId) {
		if (logsConsumer != null) {
			logsConsumer.accept(new Object[] {requestId});
		}
	}

	/** The instrumentation ends the request of the current thread. */
	public static void endRequest() {
		if (logsConsumer != null) {
			logsConsumer.accept(null);
		}
	}
}

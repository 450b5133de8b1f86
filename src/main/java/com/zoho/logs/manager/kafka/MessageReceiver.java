/*
 * Contract for message handlers: processData handles one keyed message and returns an integer
 * status, while ping, rotate and close are lifecycle calls that take only a key or nothing.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.manager.writer.LogWriter;
import com.zoho.logs.shaded.org.apache.kafka.common.TopicPartition;

public interface MessageReceiver {
	public int processData(LogWriter writer, MessageKey key, byte[] messageBytes, TopicPartition topicPartitionInfo, boolean isSyslog) throws Exception;
	public void ping(LogWriter writer, MessageKey key) throws Exception;
	public void close() throws Exception;
	public int rotate() throws Exception;
}

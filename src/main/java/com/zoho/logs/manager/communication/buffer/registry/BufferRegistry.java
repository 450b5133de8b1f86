/*
 * Contract for cutting raw received bytes into message wrappers, with setters that configure how
 * an implementation parses later calls.
 */
package com.zoho.logs.manager.communication.buffer.registry;

import java.nio.ByteBuffer;
import java.util.List;

public interface BufferRegistry {

	/**
	 * Byte cap for one message; longer messages are dropped.
	 */
	int MAX_MESSAGE_LENGTH_SIZE = 262144;

	List<MessageBytesWrapper> getLogMessages(ByteBuffer data) throws Exception;

	MessageBytesWrapper getFirstMessage(ByteBuffer data) throws Exception;
	
	void setCompressedData(boolean isCompressedData);
	
	void setMessageLengthCheckNeeded(boolean isMessageLengthCheckNeeded);

	void setMultiplexConfig(List<Integer> splitBytesLen, int mxVersion);

}

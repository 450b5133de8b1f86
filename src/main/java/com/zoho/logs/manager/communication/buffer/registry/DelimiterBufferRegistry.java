/*
 * Splits a byte stream into newline-terminated messages, keeping an unfinished tail in a growable
 * store between calls so a message may span several buffers. Each call clears and refills one
 * shared result list, copying every completed line (without its newline) into a new wrapper. Lines
 * that reach the 262144-byte cap are discarded up to their newline. The multiplex, compression and
 * length-check setters have no effect here.
 */
package com.zoho.logs.manager.communication.buffer.registry;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DelimiterBufferRegistry implements BufferRegistry {
	private static final Logger LOGGER = Logger.getLogger(DelimiterBufferRegistry.class.getName());
	/**
	 * The same list is returned by every call, and its contents are cleared at the start of the
	 * next call.
	 */
	private List<MessageBytesWrapper> messageList = new ArrayList<MessageBytesWrapper>();
	private static final int DEFAULT_STORE_SIZE = 512;
	private ByteBuffer defaultStore = ByteBuffer.allocate(DEFAULT_STORE_SIZE);
	private ByteBuffer currentStore = null;
	private boolean isSkipMessage = false;

	@Override
	public List<MessageBytesWrapper> getLogMessages(ByteBuffer byteBuf) {
		preCheck();
		byte readByte = 0;
		try {
			while (byteBuf.hasRemaining()) {
				// Stops at a newline or at the end of input; in the latter case readByte is not
				// '\n', so the partial line stays in currentStore for the next call.
				while (byteBuf.hasRemaining() && (readByte = byteBuf.get()) != '\n') {
					if (isSkipMessage) {
						continue;
					}
					// The byte that hits the cap is dropped, and skipping lasts until the next
					// newline, where the store is reset and no message is emitted.
					if (currentStore.position() == MAX_MESSAGE_LENGTH_SIZE) {
						LOGGER.log(Level.INFO, "Max length reached. Hence skipping enabled.");
						isSkipMessage = true;
					} else {
						if (currentStore.position() == currentStore.capacity()) {
							currentStore = getNewStore(currentStore);
						}
						currentStore.put(readByte);
					}
				}
				if (readByte == '\n') {
					if (isSkipMessage) {
						isSkipMessage = false;
						resetStore();
						continue;
					}
					MessageBytesWrapper msgBytesWrapper = new MessageBytesWrapper(null, currentStore.position(), 0);
					currentStore.flip();
					currentStore.get(msgBytesWrapper.getMessage());
					messageList.add(msgBytesWrapper);
					resetStore();
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Can't read message from buffer due to ", e);
		}
		return messageList;
	}

	private void preCheck() {
		messageList.clear();
		if (currentStore == null) {
			currentStore = defaultStore;
		}
	}

	/**
	 * Drops any grown store and goes back to the cleared 512-byte default.
	 */
	private void resetStore() {
		defaultStore.clear();
		currentStore = defaultStore;
	}

	/**
	 * Copies the written bytes through a flipped read-only view, so the old store's position is
	 * untouched and the new store keeps writing right after them.
	 */
	private ByteBuffer getNewStore(ByteBuffer currentStore) {
		ByteBuffer store = ByteBuffer.allocate(getStoreSize());
		ByteBuffer tempBuff = currentStore.asReadOnlyBuffer();
		tempBuff.flip();
		store.put(tempBuff);
		return store;
	}

	/**
	 * Doubles capacity, e.g. 512 to 1024; from 1 MiB upward it grows by 512 bytes instead.
	 */
	private int getStoreSize() {
		int storeSize = currentStore.capacity() * 2;
		if (currentStore.capacity() >= (1024 * 1024)) {
			storeSize = currentStore.capacity() + DEFAULT_STORE_SIZE;
		}
		return storeSize;
	}

	@Override
	public MessageBytesWrapper getFirstMessage(ByteBuffer data) {
		return null;
	}

	@Override
	public void setCompressedData(boolean isCompressedData) {
	}

	@Override
	public void setMessageLengthCheckNeeded(boolean isMessageLengthCheckNeeded) {
	}

	@Override
	public void setMultiplexConfig(List<Integer> splitBytesLen, int mxVersion) {
	}

}

/*
 * Decodes a stream of length-prefixed frames that may be cut at any byte across successive
 * buffers, keeping the partial frame in fields between calls. Each frame goes through a header,
 * then (in the new multiplex version) log type bytes, then the body, and the is...ToBeRead checks
 * pick the next step from those counters; a messageLength of 0 means no header is pending. A
 * complete body is added to a shared result list, or unpacked into several messages when
 * compression is on, and reset() clears the per-frame counters. Bytes passed in must be
 * consecutive bytes of one stream, since state carries over.
 */
package com.zoho.logs.manager.communication.buffer.registry;

import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.common.util.logging.LoggerUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MessageLenBufferRegistry implements BufferRegistry {
	private static final Logger LOGGER = Logger.getLogger(MessageLenBufferRegistry.class.getName());
	public static final int MX_OLDVERSION = 0;
	public static final int MX_NEWVERSION = 1;
	/**
	 * The frame being filled; it is created once the header is complete and dropped by reset().
	 */
	private MessageBytesWrapper bytesWrapper;
	private int messageReadLength = 0;
	private int messageLength = 0;
	/**
	 * Holds a header that is split across buffers until messageLengthReadLength reaches
	 * messageLengthInNumOfBytes.
	 */
	private byte[] messageLengthArr = null;
	private int messageLengthReadLength = 0;
	/**
	 * Header size: a 4-byte length followed by any meta info bytes.
	 */
	private int messageLengthInNumOfBytes = 4;
	private List<Integer> splitBytesLen = null;
	private int mxVersion = MX_OLDVERSION;
	private int logTypeLength = 0;
	private int logTypeLengthReadLength = 0;
	private List<MessageBytesWrapper> messageList = new ArrayList<MessageBytesWrapper>();

	private boolean isCompressedData = false;
	
	private boolean isMessageLengthCheckNeeded = true;

	public MessageLenBufferRegistry() {
	}

	/**
	 * E.g. a metaInfoLength of 8 gives a 12-byte header whose last 8 bytes become the wrapper's
	 * meta info.
	 */
	public MessageLenBufferRegistry(int metaInfoLength) {
		messageLengthInNumOfBytes += metaInfoLength;
	}

	public MessageLenBufferRegistry(List<Integer> splitBytesLen) {
		this.splitBytesLen = splitBytesLen;
	}

	@Override
	public List<MessageBytesWrapper> getLogMessages(ByteBuffer data) throws Exception {
		processMessages(data, false);
		return messageList;
	}

	@Override
	public MessageBytesWrapper getFirstMessage(ByteBuffer data) throws Exception {
		processMessages(data, true);
		if (messageList.size() >= 1) {
			return messageList.get(0);
		}
		return null;
	}

	private void processMessages(ByteBuffer byteBuf, boolean firstMessageAlone) throws Exception {
		messageList.clear();
		try {
			while (byteBuf.hasRemaining()) {
				if (isMessageToBeRead()) {
					int readableBytes = byteBuf.remaining();
					int startByteToFill = 0;
					int remainingBytesToFill = 0;
					byte[] byteArrToFill = null;
					int splitBytesTotal = 0;
					String strForLogging = "Message";
					// Oversized body: the wrapper has no body array, so bytes are skipped by
					// moving the position. After the last one the state resets and nothing is
					// emitted.
					if (isMessageLengthCheckNeeded && messageLength >= MAX_MESSAGE_LENGTH_SIZE) {
						remainingBytesToFill = messageLength - messageReadLength;
						if (remainingBytesToFill > readableBytes) {
							remainingBytesToFill = readableBytes;
						}
						byteBuf.position(byteBuf.position() + remainingBytesToFill);
						messageReadLength += remainingBytesToFill;
						if (messageLength == messageReadLength) {
							LOGGER.log(Level.INFO, " Message length is higher then the limit and the length is {0}", messageLength);
							reset();
						}
						continue;
					}
					// In the old version, split bytes come first in the body, and this loop finds
					// the split array that covers messageReadLength. E.g. with splits [4, 8] and 6
					// bytes read, the totals are 4 then 12, so the index is 1, start is 6 - 4 = 2
					// and remaining is 12 - 6 = 6.
					if (splitBytesLen != null && isOldVersion()) {
						for (int i = 0; i < splitBytesLen.size(); i++) {
							int size = (Integer) splitBytesLen.get(i);
							splitBytesTotal += size;
							if (splitBytesTotal > messageReadLength) {
								strForLogging = "Split Bytes";
								try {
									byteArrToFill = bytesWrapper.byteArrList.get(i);
								} catch (IndexOutOfBoundsException e) {
									String logMessage = "byteArrList is empty";
									if (bytesWrapper.byteArrList.size() > 0) {
										logMessage = new String(
												bytesWrapper.byteArrList.get(bytesWrapper.byteArrList.size() - 1));
									}
									LoggerUtil.logPerMinute(LOGGER, Level.INFO,
											"Size is higher. Required position :{0},Original size is :{1} and the last message in byteArrList is  {2},"
													+ "Start byte to fill {3}. Remaining byte to fill {4}",
											new Object[] { i, bytesWrapper.byteArrList.size(), logMessage,
													startByteToFill, remainingBytesToFill },
											"index_out_of_bounds_message");
									// Rethrown after logging; the outer handler logs again and
									// resets.
									throw e;
								}
								startByteToFill = messageReadLength - (splitBytesTotal - size);
								remainingBytesToFill = splitBytesTotal - messageReadLength;
								LOGGER.log(Level.FINER, "Type {0} : ByteArr Index {1}", new Object[] { strForLogging, i });
								break;
							}
						}
					}
					// Once all splits are full, the body offset subtracts their total: with splits
					// [4, 8] and 20 bytes read, start is 20 - 12 = 8 and remaining is
					// messageLength - 20.
					if (splitBytesLen == null || byteArrToFill == null) {
						byteArrToFill = bytesWrapper.getMessage();
						startByteToFill = messageReadLength - splitBytesTotal;
						remainingBytesToFill = messageLength - messageReadLength;
					}
					LOGGER.log(Level.FINER, "Type {0} : Needed - {1}, Available - {2}", new Object[] { strForLogging, remainingBytesToFill, readableBytes});
					// Only what this buffer holds is copied; the rest is read on a later call at
					// the advanced messageReadLength.
					if (remainingBytesToFill > readableBytes) {
						remainingBytesToFill = readableBytes;
					}
					readBytes(byteBuf, byteArrToFill, startByteToFill, remainingBytesToFill);
					messageReadLength += remainingBytesToFill;
					if (messageLength == messageReadLength) {
						// With compression the wrapper itself is not emitted; its body is unpacked
						// into separate messages instead.
						if (isCompressedData) {
							UnCompressMessageLenBufferRegistry.handleMessage(messageList, bytesWrapper.getMessage());
						} else {
							messageList.add(bytesWrapper);
						}
						reset();
						// In first-message mode the loop returns once exactly one message has been
						// collected.
						if (firstMessageAlone && messageList.size() == 1) {
							return;
						}
					}
				} else if(isLogTypeToBeRead()) {
					processLogTypePart(byteBuf);
				} else {
					processMessageLengthPart(byteBuf);		
				}
			}
		} catch (NegativeArraySizeException ex){
			reset();
			throw ex;
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Can't read message from buffer due to ", e);
			reset();
			throw e;
		}
	}

	/**
	 * Logs the frame counters when the copy fails, then rethrows.
	 */
	private void readBytes(ByteBuffer byteBuf, byte[] byteArrToFill, int startByteToFill, int remainingBytesToFill) {
		try {
			byteBuf.get(byteArrToFill, startByteToFill, remainingBytesToFill);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"messageLength:{0}, messageReadLength:{1}, isMessageLengthCheckNeeded:{2}, startByteToFill:{3}, remainingBytesToFill:{4}, splitBytesLen:{5}", new Object[] {messageLength, messageReadLength, isMessageLengthCheckNeeded, startByteToFill, remainingBytesToFill, splitBytesLen});
			throw e;
		}
	}

	/**
	 * Handles three cases: finish a header begun in an earlier buffer, start one when fewer than
	 * messageLengthInNumOfBytes bytes remain, or read it whole. E.g. a 4-byte header split 3 + 1
	 * copies 3 bytes now and 1 on the next call before decoding the int.
	 */
	private void processMessageLengthPart(ByteBuffer byteBuf) throws Exception {
		if (isMessageLengthAlreadyReadButIncomplete()) {
			int remainingMessageLengthToBeRead = messageLengthInNumOfBytes - messageLengthReadLength;
			int readableBytes = byteBuf.remaining();
			if (remainingMessageLengthToBeRead > readableBytes) {
				remainingMessageLengthToBeRead = readableBytes;
			}
			LOGGER.log(Level.FINER, "Header: Needed - {0}, Available - {1}", new Object[] { remainingMessageLengthToBeRead, readableBytes});
			byteBuf.get(messageLengthArr, messageLengthReadLength, remainingMessageLengthToBeRead);
			messageLengthReadLength += remainingMessageLengthToBeRead;
			if (messageLengthReadLength == messageLengthInNumOfBytes) {
				messageLength = ByteUtil.getInt(messageLengthArr);
				createMessageBytesWrapper();
				if (isMetaInfoAvailable()) {
					byte[] metaInfoArr = new byte[messageLengthInNumOfBytes - 4];
					System.arraycopy(messageLengthArr, 4, metaInfoArr, 0, messageLengthInNumOfBytes - 4);
					bytesWrapper.setMetaInfo(metaInfoArr);
				}
				LOGGER.log(Level.FINER, "Header integer read completely");
			}
		} else if (byteBuf.remaining() < messageLengthInNumOfBytes) {
			// Records how much of the header is buffered so the next call continues from there.
			messageLengthReadLength = byteBuf.remaining();
			LOGGER.log(Level.FINER, "Full Message Length not available,Already Read {0} Available length is {1} ", new Object[] { messageLengthReadLength, messageLengthReadLength});
			messageLengthArr = new byte[messageLengthInNumOfBytes];
			byteBuf.get(messageLengthArr, 0, messageLengthReadLength);
		} else {
			messageLength = byteBuf.getInt();
			LOGGER.log(Level.FINER, "Full Message Length available in first packet itself ");
			createMessageBytesWrapper();
			if (isMetaInfoAvailable()) {
				byte[] metaInfoArr = new byte[messageLengthInNumOfBytes - 4];
				byteBuf.get(metaInfoArr, 0, messageLengthInNumOfBytes - 4);
				bytesWrapper.setMetaInfo(metaInfoArr);
				LOGGER.log(Level.FINER, "MetaInfo Length {0}", metaInfoArr.length);
			}
		}
	}

	/**
	 * Fills the wrapper's log type array in one or more pieces; isLogTypeToBeRead stays true until
	 * logTypeLengthReadLength equals logTypeLength.
	 */
	private void processLogTypePart(ByteBuffer byteBuf) {
		if (isLogTypeAlreadyReadButIncomplete()) {
			int remainingLogTypeLengthToBeRead = logTypeLength - logTypeLengthReadLength;
			int readableBytes = byteBuf.remaining();
			if (remainingLogTypeLengthToBeRead > readableBytes) {
				remainingLogTypeLengthToBeRead = readableBytes;
			}
			LOGGER.log(Level.FINER, "Full logtype not available, ActuAL Remaining bytes in Packet is {0} ", remainingLogTypeLengthToBeRead);
			byteBuf.get(bytesWrapper.getLogTypeArr(), logTypeLengthReadLength,
					remainingLogTypeLengthToBeRead);
			logTypeLengthReadLength += remainingLogTypeLengthToBeRead;
		} else if (byteBuf.remaining() < logTypeLength) {
			logTypeLengthReadLength = byteBuf.remaining();
			LOGGER.log(Level.FINER, "Full logtype not available, Already Read {0} ", logTypeLength);
			byteBuf.get(bytesWrapper.getLogTypeArr(), 0, logTypeLengthReadLength);
		} else {
			byteBuf.get(bytesWrapper.getLogTypeArr(), 0, logTypeLength);
			logTypeLengthReadLength = logTypeLength;
		}
		LOGGER.log(Level.FINER, "Logtype read completely");
	}

	/**
	 * Must run after messageLength holds the raw header int. The new version splits that int into
	 * bits 31-30 for the signal, 29-23 for the log type length and 22-0 for the body length. E.g.
	 * 0x42800010 gives signal 1, log type length 5 and body length 16, and messageLength is
	 * overwritten with the body length.
	 */
	private void createMessageBytesWrapper() {
		if (isOldVersion()) {
			// The old-version header has no log type field, and the log type is never read in that
			// version.
			bytesWrapper = new MessageBytesWrapper(splitBytesLen, messageLength, isMessageLengthCheckNeeded, logTypeLength);
		} else {
			int signal = (messageLength & 0xC0000000) >>> 30;
			logTypeLength = (messageLength & 0x3F800000) >>> 23;
			messageLength = (messageLength & 0x7FFFFF);
			LOGGER.log(Level.FINER, "Message Length is {0}, signal is {1} and logType String size is {2}", new Object[] { messageLength, signal, logTypeLength});
			bytesWrapper = new MessageBytesWrapper(null, messageLength, isMessageLengthCheckNeeded, logTypeLength);
			bytesWrapper.setControlSignal(signal);
		}
	}

	/**
	 * messageLengthReadLength and messageLengthArr are left as they are; a fully read header no
	 * longer counts as incomplete, and the next short header overwrites them.
	 */
	private void reset() {
		messageReadLength = 0;
		messageLength = 0;
		logTypeLength = 0;
		logTypeLengthReadLength = 0;
		bytesWrapper = null;
	}

	private boolean isMetaInfoAvailable() {
		return messageLengthInNumOfBytes > 4;
	}

	/**
	 * A frame that announces length 0 never counts as pending, so it is never emitted.
	 */
	private boolean isMessageToBeRead() {
		if(isOldVersion() && messageLength != 0) {
			return true;
		}
		if(isNewVersion() && messageLength != 0 && logTypeLength == logTypeLengthReadLength) {
			return true;
		}
		return false;
	}
	
	private boolean isLogTypeToBeRead() {
		if(isNewVersion() && logTypeLength != logTypeLengthReadLength) {
			return true;
		}
		return false;
	}

	private boolean isNewVersion() {
		return mxVersion == MX_NEWVERSION;
	}

	private boolean isOldVersion() {
		return mxVersion == MX_OLDVERSION;
	}

	private boolean isMessageLengthAlreadyReadButIncomplete() {
		return messageLengthReadLength > 0 && messageLengthReadLength < messageLengthInNumOfBytes;
	}

	@Override
	public void setMultiplexConfig(List<Integer> splitBytesLen, int mxVersion) {
		this.splitBytesLen = splitBytesLen;
		this.mxVersion = mxVersion;
	}

	@Override
	public void setCompressedData(boolean isCompressedData) {
		this.isCompressedData = isCompressedData;
	}

	@Override
	public void setMessageLengthCheckNeeded(boolean isMessageLengthCheckNeeded) {
		// Turning this off removes the 262144-byte cap, so oversized bodies are allocated and read
		// in full.
		this.isMessageLengthCheckNeeded = isMessageLengthCheckNeeded;
	}

	private boolean isLogTypeAlreadyReadButIncomplete() {
		return logTypeLengthReadLength > 0 && logTypeLengthReadLength < logTypeLength;
	}
}

/*
 * Holds one decoded message: body bytes, optional meta info and log type bytes, a control signal,
 * and a list of fixed-size split arrays that come before the body. The sizing constructors
 * pre-allocate these arrays so a registry can fill them in place across several reads.
 */
package com.zoho.logs.manager.communication.buffer.registry;

import com.zoho.logs.common.util.ByteUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class MessageBytesWrapper {
	private static final Logger LOGGER = Logger.getLogger(MessageBytesWrapper.class.getName());
	private byte[] metaInfo;
	private byte[] message;
	private String logTypeString = null;
	private int controlSignal = 0;
	private byte[] logTypeArr;
	/**
	 * Read and filled directly by the registry, in the same order as the split lengths.
	 */
	public List<byte[]> byteArrList = new ArrayList<byte[]>();

	public MessageBytesWrapper(){}

	public MessageBytesWrapper(List splitBytesLen, int messageLength, int logTypeLength) {
		this(splitBytesLen, messageLength, true, logTypeLength);
	}
	/**
	 * When the length check is on and messageLength is at or above the cap, the body stays null
	 * and only the log type array is made (when there are no splits). With splits, e.g. [4, 8] and
	 * length 100, arrays of 4 and 8 bytes are added in order and the body gets the remaining 88;
	 * no log type array is made in that case.
	 */
	public MessageBytesWrapper(List splitBytesLen, int messageLength, boolean isMessageLengthCheckNeeded, int logTypeLength) {
		if(isMessageLengthCheckNeeded && messageLength >= MessageLenBufferRegistry.MAX_MESSAGE_LENGTH_SIZE) {
			if(splitBytesLen == null) {
				logTypeArr = new byte[logTypeLength];
			}
			return;
		}
		if(splitBytesLen == null) {
			message = new byte[messageLength];	
			logTypeArr = new byte[logTypeLength];
		} else {
			int messageSize = 0;
			for(int i = 0; i < splitBytesLen.size(); i++) {
				int size = (Integer)splitBytesLen.get(i);
				byte[] byteArr = new byte[size];
				byteArrList.add(byteArr);
				messageSize += size;
			}
			message = new byte[messageLength - messageSize];	
		}
	}

	public byte[] getMetaInfo() {
		return metaInfo;
	}

	public void setMetaInfo(byte[] metaInfo) {
		this.metaInfo = metaInfo;
	}

	public byte[] getMessage() {
		return message;
	}

	public void setMessage(byte[] message) {
		this.message = message;
	}

	public List<byte[]> getByteArrList() {
		return byteArrList;
	}

	public void setByteArrList(List<byte[]> byteArrList) {
		this.byteArrList = byteArrList;
	}

	public String getLogTypeString() {
		// Converted once and cached; this needs logTypeArr to be non-null.
		if(logTypeString == null) {
			logTypeString = ByteUtil.getString(logTypeArr, 0, logTypeArr.length);	
		}
		return logTypeString;
	}

	public int getControlSignal() {
		return controlSignal;
	}

	public void setControlSignal(int controlSignal) {
		this.controlSignal = controlSignal;
	}
	
	public byte[] getLogTypeArr() {
		return logTypeArr;
	}

	@Override
	public String toString() {
		if(message == null || logTypeArr == null) {
			if(message == null && logTypeArr != null) {
				return "message is null and logtype size:"+logTypeArr.length+"byteArrList size:"+byteArrList.size();
			}
			if(message != null && logTypeArr == null) {
				return "message size:"+message.length+" logtype is null and byteArrList size:"+byteArrList.size();
			}
			return "both message and logtype is null and byteArrList size:"+byteArrList.size();
		} else {
			return "message size:"+message.length+" logtype size:"+logTypeArr.length+"byteArrList size:"+byteArrList.size();
		}
	}
}

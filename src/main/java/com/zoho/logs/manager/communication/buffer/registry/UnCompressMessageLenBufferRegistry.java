/*
 * Unpacks a compressed frame body: a 4-byte original length, then compressed bytes whose output is
 * a run of length-prefixed records. Each record is added to the list as a wrapper that holds only
 * its message bytes.
 */
package com.zoho.logs.manager.communication.buffer.registry;

import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.common.util.ZipUtil;

import java.util.List;

public class UnCompressMessageLenBufferRegistry {
	
	public static void handleMessage(List<MessageBytesWrapper> messageList, byte[] data) throws Exception {
		int origLength = ByteUtil.getInt(data);
		byte[] origData = ZipUtil.decompress(data, 4, origLength);
		int readPosition = 0;
		while(readPosition < origData.length) {
			byte[] singleData = ByteUtil.getByteArrayStartingWithLength(origData, readPosition);
			readPosition += (4 + singleData.length);
			MessageBytesWrapper bytesWrapper = new MessageBytesWrapper();
	        bytesWrapper.setMessage(singleData);
	        messageList.add(bytesWrapper);
		}
	}
}

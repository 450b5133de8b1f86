/*
 * Names the Kafka record header keys used by the queue, each built from the "_zq_" prefix (for
 * example "_zq_offset"), plus the byte value that marks a sealed topic. The single helper writes a
 * dummy message's start offset as a header, encoded with ByteUtil.getAsByteArr.
 */
package com.zoho.logs.common.zq;

import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.shaded.org.apache.kafka.common.header.Headers;

public class ZQRecordHeaders {
    private static final String PREFIX = "_zq_";
    public static final String TIMESTAMP_KEY = PREFIX + "timestamp";
    public static final String OFFSET_KEY = PREFIX + "offset";
    public static final String DC_KEY = PREFIX + "dc_name";
    public static final String HOP_OFFSET_KEY = PREFIX + "hop_offset";
    public static final String DUMMY_MESSAGE_KEY = PREFIX + "dummy_message";
    public static final String TOPIC_SEAL_KEY = PREFIX + "topic_seal";
    public static final String DUMMY_START_OFFSET_KEY = PREFIX + "dummy_start_offset";
    public static final String NEXT_TOPIC_KEY = PREFIX + "next_topic";
    public static final byte[] TOPIC_SEAL_VAL = ByteUtil.booleanToByteArr(true);
    public static final String TOPIC_SEAL_TIME = PREFIX + "seal_time";

    public static void addStartOffsetToHeader(Headers dummyHeader,long startOffset)
            throws IllegalStateException, Exception {
        // Headers.add appends and does not replace, so calling this twice on the same headers
        // leaves two entries under this key.
        dummyHeader.add(DUMMY_START_OFFSET_KEY, ByteUtil.getAsByteArr(startOffset));
    }
}

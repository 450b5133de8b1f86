package com.zoho.logs.common.util.mmap;

import java.util.logging.Logger;

/**
 * Layout of the mapped file: an 8-byte header holding write and read positions, then records of
 * [status byte][4-byte size][data].
 */
public class Constants {

    private static final java.util.logging.Logger LOGGER = Logger.getLogger(Constants.class.getName());

    /* write pos 0-4, read pos 4-8 */
    public static final int MAX_WRITE_POS = 0;

    public static final int MAX_READ_POS = 4;

    /* file header size */
    public static final int FILE_HEADER_SIZE = 8;

    /* record header size which is 4 bytes for size and 1 byte for status */
    public static final int RECORD_HEADER_SIZE = 5;

    /* status */
    public static final byte RECORD_UNCOMMITED = 0x00;

    public static final byte RECORD_COMMITED = 0x01;

    /* EOF */
    public static final byte EOF = (byte) 0xff;

}

/*
 * Encodes and decodes values in byte arrays in big-endian order. The put methods write an int,
 * long, short, byte or byte array at a position and return the position just past it, so calls can
 * be chained while filling one buffer; matching get methods read the values back. Strings and byte
 * arrays can carry a 4-byte length prefix, the same layout getByteArray reads from a
 * DataInputStream. Another group of methods parses bytes holding decimal or boolean text, which is
 * not the binary form the put methods write.
 */
package com.zoho.logs.common.util;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.shaded.com.google.common.io.ByteStreams;

import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ByteUtil {

    private static final Logger LOGGER = Logger.getLogger(ByteUtil.class.getName());

    public static final int BYTES_256 = 256;
    public static final int ONE_KB = 1 * 1024;
    public static final int ONE_MB = 1024 * 1024;
    public static final long ONE_GB = 1024 * 1024 * 1024;
    public static final int TWO_KB = 2 * 1024;
    public static final int EIGHT_KB = 8 * 1024;
    public static final int SIXTY_FOUR_KB = 64 * 1024;
    public static final int ONE_HUNDRED_KB = 100 * 1024;
    public static final int FIVE_ONE_TWO_KB = 512 * 1024;
    public static final int TWO_FIFTY_SIX_KB = 256 * 1024;
    public static final int ONE_TWENTY_EIGHT_KB = 128 * 1024;
    public static final int ONE_AND_HALF_MB = 1024 * 1024 + 512 * 1024;
    public static final int TWO_MB = 2 * 1024 * 1024;
    public static final int TEN_MB = 10 * 1024 * 1024;
    public static final int TWENTY_FIVE_MB = 25 * 1024 * 1024;
    public static final int THIRTY_TWO_MB = 32*1024*1024;
    public static final int FIVE_TWELVE_MB = 512*1024*1024;
    /**
     * Long literals are needed here: as int arithmetic, 1024*1024*1024*2 would overflow to
     * -2147483648.
     */
    public static final long TWO_GB_IN_BYTES = 1024l*1024l*1024l*2l;


    public static final int SIZE_OF_BYTE = 1;
    public static final int SIZE_OF_SHORT = 2;
    public static final int SIZE_OF_INT = 4;
    public static final int SIZE_OF_LONG = 8;

    public static final byte[] DUMMY_BYTE = new byte[0];

    /**
     * Writes one byte, 1 or 0, which getBoolean or isTrue reads back. byteArrayToBoolean parses
     * text instead, so it returns false for {1}.
     */
    public static byte[] booleanToByteArr(boolean b) {
        return b ? new byte[] {1} : new byte[] {0};
    }

    public static boolean byteArrayToBoolean(byte[] bytes){
        String str = new String(bytes);
        return Boolean.parseBoolean(str);
    }

    /**
     * Parses the bytes as decimal text in the platform charset; for example, the bytes of "123"
     * give 123. Non-numeric text throws NumberFormatException.
     */
    public static int byteArrayToInteger(byte[] bytes){
        String str = new String(bytes);
        return Integer.parseInt(str);
    }


    public static long byteArrayToLong(byte[] bytes){
        String str = new String(bytes);
        return Long.parseLong(str);
    }


    /**
     * A byte[] is returned as the same array, not a copy. Other objects fall back to toString
     * encoded in the platform charset, and a null value throws NullPointerException.
     */
    public static byte[] getAsByteArr(Object value) throws Exception {
        if(value instanceof byte[]) {
            return (byte[]) value;
        } else if(value instanceof ByteArrayProvider) {
            return ((ByteArrayProvider) value).toByteArray();
        }
        return value.toString().getBytes();
    }

    /**
     * Any non-zero byte counts as true here, while isTrue accepts only 1: for the byte 2 this
     * returns true and isTrue returns false.
     */
    public static boolean getBoolean(byte b) {
        return b == 0 ? false : true;
    }


    public static byte getByte(byte[] b) {
        return getByte(b, 0);
    }

    public static byte getByte(byte[] b, int index) {
        return b[index];
    }

    public static byte[] getByteArray(byte[] b, int index, int len) {
        byte newB[] = new byte[len];
        System.arraycopy(b, index, newB, 0, len);
        return newB;
    }

    /**
     * The length is read as a 4-byte big-endian int. A message of exactly ONE_AND_HALF_MB
     * (1572864) bytes is still read, and readFully throws EOFException if the stream ends before
     * the body.
     */
    public static byte[] getByteArray(DataInputStream dis) throws Exception{
        int msgLength = dis.readInt();
        // Oversized messages are skipped rather than read, and null is returned. skip may skip
        // fewer bytes than asked, so it is repeated until the whole message has been passed.
        if(msgLength > ONE_AND_HALF_MB) {
            LOGGER.log(Level.WARNING, "message size {0} is more than {1}, so skipping it.", new Object[] {msgLength, ONE_AND_HALF_MB});
            ByteStreams.skipFully(dis, msgLength);
            return null;
        }
        byte[] msgInBytes = new byte[msgLength];
        dis.readFully(msgInBytes);
        return msgInBytes;
    }

    public static byte[] getByteArrayStartingWithLength(byte[] b) {
        return getByteArrayStartingWithLength(b, 0);
    }

    /**
     * The layout is a 4-byte length followed by the bytes: {0,0,0,3,'a','b','c'} gives the three
     * bytes abc.
     */
    public static byte[] getByteArrayStartingWithLength(byte[] b, int index) {
        return getByteArray(b, index + SIZE_OF_INT, getInt(b, index));
    }

    /**
     * Produces the same 8 big-endian bytes as putLong; a null Long throws NullPointerException on
     * unboxing.
     */
    public static byte[] getByteArrayFromLong(Long value) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(value);
        return buffer.array();
    }

    /**
     * Checks that there are at least four bytes before reading, since the indexed overload does no
     * length check of its own.
     */
    public static int getInt(byte[] b) throws Exception {
        if(b.length < 4) {
            throw new LogException(LogException.LogErrorCodes.ERROR, "Array less than size of int(4)");
        }
        return getInt(b, 0);
    }

    /**
     * Each byte is masked with 0xFF before shifting, because a byte such as 0xFF would otherwise
     * sign-extend to -1 and set every higher bit. For example, {0,0,1,0xFF} gives 256+255 = 511.
     */
    public static int getInt(byte[] b, int index) {
        return (b[index] & 0xFF) << 24
                | (b[index + 1] & 0xFF) << 16
                | (b[index + 2] & 0xFF) << 8
                | (b[index + 3] & 0xFF) << 0;
    }

    public static byte[] getIntAsByteArray(int value) {
        byte[] b = new byte[SIZE_OF_INT];
        putInt(b, 0, value);
        return b;
    }


    public static long getLong(byte[] b) {
        return getLong(b, 0);
    }

    /**
     * Accepts any length and shifts in one byte at a time: {1,2} gives 258 and an empty array
     * gives 0. With more than eight bytes, the leading ones are shifted out.
     */
    public static long getLongFromByteArray(byte[] bytes)
    {
        long val = 0;
        for (byte b : bytes) {
            val = (val << 8) + (b & 0xff);
        }
        return val;
    }

    public static long getLong(byte[] b, int index) {
        // The first byte needs no mask, because shifting left by 56 drops all of its sign-extended
        // bits.
        return (((long) b[index]) << 56)
                | ((b[index + 1] & 0xffL) << 48) | ((b[index + 2] & 0xffL) << 40) | ((b[index + 3] & 0xffL) << 32)
                | ((b[index + 4] & 0xffL) << 24) | ((b[index + 5] & 0xffL) << 16) | ((b[index + 6] & 0xffL) << 8) | ((b[index + 7] & 0xffL));
    }

    public static short getShort(byte[] b) {
        return getShort(b, 0);
    }

    public static short getShort(byte[] b, int index) {
        // The high byte may sign-extend, but the cast to short keeps only the low 16 bits, so only
        // the low byte needs masking.
        return (short) ((b[index] << 8) | (b[index + 1] & 0xff));
    }

    /**
     * Decodes with the platform default charset, which putString and putStringWithLength also use
     * to encode.
     */
    public static String getString(byte[] b, int index, int len) {
        return new String(b, index, len);
    }

    public static String getStringStartingWithLength(byte[] b) {
        return getStringStartingWithLength(b, 0);
    }

    public static String getStringStartingWithLength(byte[] b, int index) {
        return getString(b, index + SIZE_OF_INT, getInt(b, index));
    }

    public static boolean isEmpty(byte[] bytes){
        return bytes == null || bytes.length == 0;
    }

    /**
     * Only the first byte is checked; the rest of the message is not validated as JSON.
     */
    public static boolean isJSON(byte[] msg) {
        if(msg != null && msg.length > 0) {
            return isJSONByte(msg[0]);
        }
        return false;
    }

    public static boolean isJSONByte(byte value){
        return value == '{';
    }


    public static boolean isTrue(byte b) {
        return b == 1;
    }

    /**
     * Like every put method, this writes at position and returns the position after the written
     * bytes. The caller must size the array, or an ArrayIndexOutOfBoundsException follows.
     */
    public static int putByte(byte b[], int position, byte value) {
        b[position] = value;
        position += SIZE_OF_BYTE;
        return position;
    }

    public static int putByteArray(byte[] dest, int position, byte[] src) {
        System.arraycopy(src, 0, dest, position, src.length);
        position += src.length;
        return position;
    }

    public static int putByteArrayWithLength(byte[] dest, int position, byte[] src) {
        position = putInt(dest, position, src.length);
        System.arraycopy(src, 0, dest, position, src.length);
        position += src.length;
        return position;
    }

    /**
     * i runs 24, 16, 8, 0, so the most significant byte is written first: 511 becomes
     * {0,0,1,0xFF}, which getInt reads back.
     */
    public static int putInt(byte[] b, int position, int value) {
        for (int i = SIZE_OF_INT * 8 - SIZE_OF_BYTE * 8; i >= 0; i -= SIZE_OF_BYTE * 8) {
            b[position] = (byte) (value >> i);
            position += SIZE_OF_BYTE;
        }
        return position;
    }

    public static int putLong(byte[] b, int position, long value) {
        for (int i = SIZE_OF_LONG * 8 - SIZE_OF_BYTE * 8; i >= 0; i -= SIZE_OF_BYTE * 8) {
            b[position] = (byte) (value >> i);
            position += SIZE_OF_BYTE;
        }
        return position;
    }

    /**
     * Takes an int but writes only its low 16 bits, with i at 8 and then 0: 0x12345 is written as
     * {0x23,0x45}.
     */
    public static int putShort(byte[] b, int position, int value) {
        for (int i = SIZE_OF_SHORT * 8 - SIZE_OF_BYTE * 8; i >= 0; i -= SIZE_OF_BYTE * 8) {
            b[position] = (byte) (value >> i);
            position += SIZE_OF_BYTE;
        }
        return position;
    }

    /**
     * No length prefix is written, so the reader must know the length from elsewhere.
     */
    public static int putString(byte[] b, int position, String value) {
        return putByteArray(b, position, value.getBytes());
    }

    public static int putStringWithLength(byte[] b, int position, String value) {
        // the length prefix is the encoded byte count, as read back by getStringStartingWithLength
        byte[] bytes = value.getBytes();
        position = putInt(b, position, bytes.length);
        position = putByteArray(b, position, bytes);
        return position;
    }

    public static byte[] longToBytes(Long longValue) {

        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(longValue);
        return buffer.array();

    }

    /**
     * Produces the same bytes putStringWithLength would write at position 0, in an array sized
     * exactly 4 plus the encoded length.
     */
    public static byte[] stringToBytesWithLength(String value) {
        byte[] bytes = value.getBytes();
        byte[] result = new byte[SIZE_OF_INT + bytes.length];
        int pos = putInt(result, 0, bytes.length);
        putByteArray(result, pos, bytes);
        return result;
    }

}

package com.zoho.logs.common.util;

/**
 * Supplies the bytes ByteUtil.getAsByteArr uses for a value that is not already a byte array.
 */
public interface ByteArrayProvider {
    /**
     * returns byte array
     *
     * @return byte array
     */
    public byte[] toByteArray() throws Exception;
}

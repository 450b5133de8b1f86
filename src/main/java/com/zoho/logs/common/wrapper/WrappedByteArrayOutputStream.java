/*
 * Byte buffer stream that can be read back as an InputStream over exactly the bytes written so
 * far, without copying the internal array.
 */
package com.zoho.logs.common.wrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class WrappedByteArrayOutputStream extends ByteArrayOutputStream {

    public WrappedByteArrayOutputStream(int size) {
        super(size);
    }

    public InputStream toInputStream() {
        return new ByteArrayInputStream(buf, 0, count);
    }

}

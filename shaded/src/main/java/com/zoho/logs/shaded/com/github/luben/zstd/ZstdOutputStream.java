package com.zoho.logs.shaded.com.github.luben.zstd;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The name the sources import for zstd. zstd-jni stays under its own package, since its native methods
 * bind to that name; this class hands on to it.
 */
public class ZstdOutputStream extends com.github.luben.zstd.ZstdOutputStream {

    public ZstdOutputStream(OutputStream out) throws IOException {
        super(out);
    }
}

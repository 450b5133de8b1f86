/*
 * Accepts and drops every record: write returns 1 without storing anything, rotation is reported
 * as unsupported, and flush and close do nothing.
 */
package com.zoho.logs.manager.writer;

import com.zoho.logs.manager.LogManager;

public class DiscardMessageWriter extends LogWriter {
    public DiscardMessageWriter(LogManager logManager, WriterConf writerConf) {
        super(logManager, writerConf);
    }

    @Override
    public boolean isRotateSupported() {
        return false;
    }

    @Override
    public int write(byte[] entry){
        return 1;
    }

    @Override
    public void close() {
    }

    @Override
    public void flush() {
    }
}

package com.zoho.logs.common.util.mmap;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A file mapped into memory, accessed by byte offset. Volatile and atomic operations go through
 * VarHandle views of the mapping, so they also hold between processes mapping the same file.
 * Atomic access needs an offset aligned to the value size (the mapping starts on a page boundary);
 * plain int reads may be misaligned.
 */
public class MMapFile {

    private static final VarHandle INT = MethodHandles.byteBufferViewVarHandle(int[].class, ByteOrder.nativeOrder());

    private static final VarHandle LONG = MethodHandles.byteBufferViewVarHandle(long[].class, ByteOrder.nativeOrder());

    private final int size;

    private MappedByteBuffer buffer;

    /**
     * Maps the file, creating it (and its folder) or growing it to size bytes; existing content is
     * kept. The mapping stays valid after the file is closed.
     */
    public MMapFile(String location, int size) throws IOException {
        this.size = size;
        Files.createDirectories(Paths.get(location).toAbsolutePath().getParent());
        try (RandomAccessFile file = new RandomAccessFile(location, "rw")) {
            if (file.length() < size) {
                file.setLength(size);
            }
            buffer = file.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, size);
        }
        buffer.order(ByteOrder.nativeOrder());
    }

    public int getSize() {
        return size;
    }

    public int getInt(int pos) {
        return buffer.getInt(pos);
    }

    public void putIntVolatile(int pos, int value) {
        INT.setVolatile(buffer, pos, value);
    }

    public boolean compareAndSwapInt(int pos, int expected, int value) {
        return INT.compareAndSet(buffer, pos, expected, value);
    }

    public int getAndAddInt(int pos, int delta) {
        return (int) INT.getAndAdd(buffer, pos, delta);
    }

    public int getAndSetInt(int pos, int value) {
        if (pos % 4 == 0) {
            return (int) INT.getAndSet(buffer, pos, value);
        }
        // MMapWriter.reserve writes the record size at a misaligned offset (record start + 1),
        // where only plain access is allowed; fences keep it ordered with what follows.
        VarHandle.fullFence();
        int old = buffer.getInt(pos);
        buffer.putInt(pos, value);
        VarHandle.fullFence();
        return old;
    }

    public long getLong(int pos) {
        return buffer.getLong(pos);
    }

    public long getLongVolatile(int pos) {
        return (long) LONG.getVolatile(buffer, pos);
    }

    public long getAndAddLong(int pos, long delta) {
        return (long) LONG.getAndAdd(buffer, pos, delta);
    }

    public long getAndSetLong(int pos, long value) {
        return (long) LONG.getAndSet(buffer, pos, value);
    }

    public void putByte(int pos, byte value) {
        buffer.put(pos, value);
    }

    /* there is no byte view VarHandle; fences around a plain access give the volatile ordering */
    public void putByteVolatile(int pos, byte value) {
        VarHandle.releaseFence();
        buffer.put(pos, value);
        VarHandle.fullFence();
    }

    public byte getByteVolatile(int pos) {
        byte value = buffer.get(pos);
        VarHandle.acquireFence();
        return value;
    }

    public void getBytes(int pos, byte[] data, int offset, int length) {
        ByteBuffer view = buffer.duplicate();
        view.position(pos);
        view.get(data, offset, length);
    }

    public void setBytes(int pos, byte[] data, int offset, int length) {
        ByteBuffer view = buffer.duplicate();
        view.position(pos);
        view.put(data, offset, length);
    }

    /**
     * Releases the mapping. Java 11 has no public unmap (the channel is already closed): the buffer
     * is dropped, so the pages are unmapped once it is collected.
     */
    public void unmap() {
        buffer = null;
    }
}

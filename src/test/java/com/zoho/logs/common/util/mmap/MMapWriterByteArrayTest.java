/*
 * Writes length-prefixed records into a fixed-size memory-mapped file and reads them back. Covers
 * append on reopen, a file filled to its last byte, skip, and a reader in this JVM following a
 * writer in another. The sums in the comments show the layout the tests rely on: an 8-byte file
 * header, then per record a 5-byte header and the payload. Writes and reads fail with EOFException
 * once a record no longer fits.
 */
package com.zoho.logs.common.util.mmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MMapWriterByteArrayTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Decodes one record as UTF-8; each read() moves the reader on to the next record.
     */
    private static String read(MMapReaderByteArray reader) throws Exception {
        return new String(reader.read(), StandardCharsets.UTF_8);
    }

    @Test(timeout = 10000)
    public void recordsReadBackInOrderAcrossAppendAndEndOfFile() throws Exception {
        String file = new File(tmp.getRoot(), "records.map").getPath();
        MMapWriterByteArray writer = new MMapWriterByteArray(file, 32, false);
        writer.open();
        writer.write("abcdefghij".getBytes(StandardCharsets.UTF_8)); // header 8 + 5 + 10 = 23
        writer.close();

        // reopening with append keeps the record and the write position
        writer = new MMapWriterByteArray(file, 32, true);
        writer.open();
        writer.write("xyz".getBytes(StandardCharsets.UTF_8)); // 23 + 5 + 3 = 31
        try {
            // The one-byte record needs 31 + 5 + 1 = 37 bytes, past the 32-byte file, so the
            // writer throws EOFException.
            writer.write("q".getBytes(StandardCharsets.UTF_8));
            fail("record beyond the file size");
        } catch (EOFException expected) {
        }
        writer.close();

        MMapReaderByteArray reader = new MMapReaderByteArray(file, 32);
        reader.open();
        assertEquals("abcdefghij", read(reader));
        assertEquals("xyz", read(reader));
        try {
            // One byte is left after position 31 of 32. The reader is expected to find the EOF
            // marker there and throw EOFException.
            reader.read();
            fail("EOF marker not seen");
        } catch (EOFException expected) {
        }
        reader.close();
    }

    @Test(timeout = 10000)
    public void recordEndingAtTheFileSizeIsLastAndSkipPassesWholeRecords() throws Exception {
        String file = new File(tmp.getRoot(), "full.map").getPath();
        MMapWriterByteArray writer = new MMapWriterByteArray(file, 31, false);
        writer.open();
        writer.write("abcdefghij".getBytes(StandardCharsets.UTF_8)); // 8 + 5 + 10 = 23
        writer.write("xyz".getBytes(StandardCharsets.UTF_8)); // 23 + 5 + 3 = 31, no room for the EOF marker
        writer.close();

        MMapReaderByteArray reader = new MMapReaderByteArray(file, 31);
        reader.open();
        // skip passes the whole first record, header and payload, so the next read starts at 23
        // and returns "xyz".
        reader.skip();
        assertEquals("xyz", read(reader));
        try {
            // The position now equals the file size of 31 and no marker byte fits, yet the reader
            // must still stop with EOFException.
            reader.read();
            fail("read past the file size");
        } catch (EOFException expected) {
        }
        reader.close();
    }

    /* the writer demo runs in another JVM; this one reads while it writes */
    @Test(timeout = 60000)
    public void readerInAnotherProcessSeesCommittedRecords() throws Exception {
        // The writer's main uses this fixed path. The file is deleted before the run so a leftover
        // from an earlier run is not read, and again in finally.
        File file = new File("/tmp/test.map"); // path of both demos
        file.delete();
        // Only stdin is piped, so the test can feed words to the writer while its output and
        // errors go to this JVM's console.
        Process writer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), MMapWriterByteArray.class.getName()).inheritIO()
                        .redirectInput(ProcessBuilder.Redirect.PIPE).start();
        try {
            OutputStream stdin = writer.getOutputStream();
            stdin.write("one\n".getBytes(StandardCharsets.UTF_8));
            stdin.flush();
            // wait for the first record's commit byte, so the header is in place before the reader opens
            while (!file.exists() || file.length() < 8192 || statusAt(file, 8) != Constants.RECORD_COMMITED) {
                Thread.sleep(50);
            }
            MMapReaderByteArray reader = new MMapReaderByteArray(file.getPath(), 8192);
            reader.open();
            assertEquals("one", read(reader));
            // One line holding two words is expected to give two records. "exit" is expected to
            // end the writer with code 0.
            stdin.write("two exit\n".getBytes(StandardCharsets.UTF_8));
            stdin.flush();
            assertEquals("two", read(reader));
            assertEquals("exit", read(reader));
            reader.close();
            assertEquals(0, writer.waitFor());
        } finally {
            // destroy in finally ends the writer if any step above failed while it was still
            // running.
            writer.destroy();
            file.delete();
        }
    }

    /**
     * Opens the file read-only on each call and reads the single byte at pos, so every poll reads
     * the file afresh.
     */
    private static byte statusAt(File file, int pos) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(pos);
            return raf.readByte();
        }
    }
}

// Stand-in for the security framework's zip API (not on any registry): reads a zip archive through
// zip4j's ZipInputStream and fails once it holds more entries than the rule allows.
package com.zoho.security.api.wrapper;

import com.zoho.security.validator.zip.ZSecZipEntry;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipException;

import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.LocalFileHeader;

public class ZipInputStreamWrapper {

    private final ZipInputStream stream;
    private final ZipSanitizerRule rule;
    private int entryCount = 0;

    public ZipInputStreamWrapper(InputStream in, ZipSanitizerRule rule) {
        this.stream = new ZipInputStream(in);
        this.rule = rule;
    }

    /**
     * Null at the end of the archive. Throws when the next entry would exceed the rule's max files
     * count.
     */
    public ZSecZipEntry getNextEntry() throws IOException {
        LocalFileHeader header = stream.getNextEntry();
        if (header == null) {
            return null;
        }
        entryCount++;
        if (rule.getMaxFilesCount() >= 0 && entryCount > rule.getMaxFilesCount()) {
            throw new ZipException(rule.getName() + ": more than " + rule.getMaxFilesCount() + " entries in the zip file");
        }
        return new ZSecZipEntry(header);
    }

    /**
     * The archive stream, positioned at the data of the entry last returned by getNextEntry.
     */
    public ZipInputStream getStream() {
        return stream;
    }

    public void close() throws IOException {
        stream.close();
    }
}

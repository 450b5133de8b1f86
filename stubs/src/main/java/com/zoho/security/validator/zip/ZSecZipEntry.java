// Stand-in for the security framework's zip validator (not on any registry): one entry of a zip
// archive, read through zip4j.
package com.zoho.security.validator.zip;

import net.lingala.zip4j.model.LocalFileHeader;

public class ZSecZipEntry {

    private final LocalFileHeader header;

    public ZSecZipEntry(LocalFileHeader header) {
        this.header = header;
    }

    public String getName() {
        return header.getFileName();
    }

    public boolean isDirectory() {
        return header.isDirectory();
    }
}

// Stand-in for the security framework's zip validator (not on any registry): limits for reading a
// zip archive. Of the limits only maxFilesCount is enforced (by ZipInputStreamWrapper); the
// callers pass -1 (no limit) for the size and depth and null for the last four; a violation
// always fails the read.
package com.zoho.security.validator.zip;

public class ZipSanitizerRule {

    private final String name;
    private final int maxFilesCount;

    public ZipSanitizerRule(String name, String onViolation, long maxSize, int maxDepth, int maxFilesCount,
            Object allowedExtensions, Object blockedExtensions, Object allowedContentTypes, Object blockedContentTypes) {
        this.name = name;
        this.maxFilesCount = maxFilesCount;
    }

    public String getName() {
        return name;
    }

    /**
     * The most entries an archive may hold; negative means no limit.
     */
    public int getMaxFilesCount() {
        return maxFilesCount;
    }
}

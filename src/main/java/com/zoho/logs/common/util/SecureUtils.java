/*
 * Wraps the shaded Guava hashing and encoding helpers to give MD5, SHA-256 and CRC32C digests of
 * strings, byte arrays or files, plus lowercase hex encoding and decoding.
 */
package com.zoho.logs.common.util;

import com.zoho.logs.shaded.com.google.common.hash.Hashing;
import com.zoho.logs.shaded.com.google.common.io.BaseEncoding;
import com.zoho.logs.shaded.com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

public class SecureUtils {

    public static byte[] md5(String data) {
        // String.getBytes() uses the platform default charset, so the same text can hash
        // differently on JVMs with different defaults.
        return md5(data.getBytes());
    }

    public static byte[] md5(byte[] input) {
        return Hashing.md5().hashBytes(input).asBytes();
    }

    public static byte[] sha256(String data) {
        return Hashing.sha256().hashBytes(data.getBytes()).asBytes();
    }

    public static String base16Encode(byte[] data) {
        return BaseEncoding.base16().lowerCase().encode(data);
    }

    public static byte[] base16Decode(String b16str) {
        return BaseEncoding.base16().lowerCase().decode(b16str);
    }

    public static String md5(File file) throws IOException {
        // Returns the digest as lowercase hex text rather than the raw bytes the byte[] overload
        // gives.
        return Files.hash(file, Hashing.md5()).toString();
    }

    public static String crc32c(File file) throws IOException {
        return Files.hash(file, Hashing.crc32c()).toString();
    }

    public static byte[] crc32c(byte[] data) {
        return Hashing.crc32c().hashBytes(data).asBytes();
    }

    public static byte[] crc32c(String data) {
        return crc32c(data.getBytes());
    }
}

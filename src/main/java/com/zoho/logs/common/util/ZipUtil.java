/*
 * Packs a file or directory tree into a ZIP archive with java.util.zip, unpacks an archive through
 * a sanitizing stream wrapper, and compresses or decompresses byte arrays with LZ4. Each ZIP
 * writer ends in the four-argument createZip, which opens the output stream, hands the tree to the
 * recursive addToZip, and may delete the source afterwards. The LZ4 compressors are built once in
 * the static block and shared by every call; compressData picks the fast or high compressor by a
 * type string and logs the size ratio. max_files_count is static shared state, set through
 * setMaxFilesCount and read by each extraction.
 */
package com.zoho.logs.common.util;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.shaded.net.jpountz.lz4.LZ4Compressor;
import com.zoho.logs.shaded.net.jpountz.lz4.LZ4Factory;
import com.zoho.logs.shaded.net.jpountz.lz4.LZ4FastDecompressor;
import com.zoho.security.api.wrapper.ZipInputStreamWrapper;
import com.zoho.security.validator.zip.ZSecZipEntry;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class ZipUtil
{
  final static Logger LOGGER                   = Logger.getLogger(ZipUtil.class.getName());

  private static final int      DEFAULT_BUFFER_SIZE = 1024;
  private static final LZ4Factory  LZ4_FACTORY;
  private static final LZ4Compressor   LZ4_COMPRESSOR;
  private static final LZ4FastDecompressor LZ4_DECOMPRESSOR;
  private static final LZ4Compressor   LZ4_HIGH_COMPRESSOR;
  private static final String     HIGH = "high";
  /**
   * Entry-count limit passed into the sanitizer rule in extractZip; it is static, so a change
   * affects every later extraction in the process.
   */
  private static int max_files_count = 60000;

  public static final String ZIP_EXTENSION = ".zip";
  
  /**
   * The limit arrives as bytes and is converted with ByteUtil.byteArrayToInteger; extractions
   * started afterwards use the new value.
   */
  public static void setMaxFilesCount(byte[] zipMaxFilesCount) {
    max_files_count = ByteUtil.byteArrayToInteger(zipMaxFilesCount);
  }
  
  public static void createZip(String zipFileName, String inputFile) throws Exception
  {
    createZip(zipFileName, inputFile, Deflater.DEFAULT_COMPRESSION);
  }

  /**
   * compressionLevel goes to ZipOutputStream.setLevel, so it must be Deflater.DEFAULT_COMPRESSION
   * (-1) or a value from 0 to 9.
   */
  public static void createZip(String zipFileName, String inputFile, int compressionLevel) throws Exception
  {
    createZip(zipFileName, inputFile, compressionLevel, false);
  }

  public static void createZip(String zipFileName, String inputFile, int compressionLevel, boolean deleteInputFile) throws Exception
  {
    File file = new File(inputFile);
    // The check runs before the output stream is opened, so a missing source leaves no empty
    // archive behind.
    if (!file.exists())
    {
      throw new LogException(LogException.LogErrorCodes.FILE_NOT_FOUND, "Source File " + inputFile + " is not found");
    }
    ZipOutputStream zipOut = null;
    try
    {
      zipOut = new ZipOutputStream(new FileOutputStream(zipFileName));
      zipOut.setLevel(compressionLevel);
      // Entry names start from the source's own name, so zipping a directory named logs gives
      // entries like logs + FILE_SEP + a.txt rather than absolute paths.
      addToZip(zipOut, file, file.getName());
      zipOut.flush();
    }
    finally
    {
      // The archive is complete only once the stream is closed; an exception in the try block
      // skips the delete below, so the input is removed only after a successful write.
      IOUtil.closeStream(zipOut);
    }
    if (deleteInputFile)
    {
      LOGGER.log(Level.SEVERE, "Deleting File {0} ", file.getAbsolutePath());
      file.delete();
    }
  }

  public static void createZipWithOutCompression(String zipFileName, String inputFile) throws Exception
  {
    createZipWithOutCompression(zipFileName, inputFile, false);
  }

  public static void createZipWithOutCompression(String zipFileName, String inputFile, boolean deleteInputFile) throws Exception
  {
    // Level 0 means the data is stored without compression.
    createZip(zipFileName, inputFile, 0, deleteInputFile);
  }

  /**
   * Recurses depth-first, appending each child's name to both the file path and the entry name
   * with IOUtil.FILE_SEP.
   */
  private static void addToZip(ZipOutputStream zipOut, File inputFile, String zipEntry) throws Exception
  {
    if (inputFile.isDirectory())
    {
      String[] files = inputFile.list();
      for (int i = 0; i < files.length; i++)
      {
        addToZip(zipOut, new File(inputFile.getPath() + IOUtil.FILE_SEP + files[i]), zipEntry + IOUtil.FILE_SEP + files[i]);
      }
      // Only an empty directory gets its own entry, ending in the separator, so it survives
      // extraction; a non-empty one is implied by its files' paths.
      if (files.length == 0)
      {
        zipOut.putNextEntry(new ZipEntry(zipEntry + IOUtil.FILE_SEP));
        zipOut.closeEntry();
      }
    }
    else
    {
      LOGGER.log(Level.FINER, "Adding File {0} ", inputFile.getCanonicalFile());
      BufferedInputStream bis = null;
      try
      {
        // Copies in 1024-byte chunks; the last chunk may be shorter, so only count bytes are
        // written, and read returns -1 at end of file.
        byte[] data = new byte[DEFAULT_BUFFER_SIZE];
        bis = new BufferedInputStream(new FileInputStream(inputFile), DEFAULT_BUFFER_SIZE);
        zipOut.putNextEntry(new ZipEntry(zipEntry));
        int count;
        while ((count = bis.read(data, 0, DEFAULT_BUFFER_SIZE)) != -1)
        {
          zipOut.write(data, 0, count);
        }
      }
      finally
      {
        IOUtil.closeStream(bis);
      }
      // closeEntry sits after the finally, so the input file is closed even if writing fails,
      // while the entry is closed only on success.
      zipOut.closeEntry();
    }
  }

  public static void extractZip(String zipFileName, String pathToExtract) throws Exception
  {
    extractZip(zipFileName, pathToExtract, false);
  }

  public static void extractZip(String zipFile, String outputPath, boolean deleteZip) throws Exception
  {
    // The trailing slash lets entry names be appended straight onto the path.
    outputPath = outputPath + "/";
    File outputDirectory = new File(outputPath);
    if (outputDirectory.exists())
    {
      outputDirectory.delete();
    }
    outputDirectory.mkdir();
    LOGGER.log(Level.INFO, "Extracting {0} in {1}", new Object[] { zipFile, outputPath });
    ZipSanitizerRule rule =new ZipSanitizerRule("ZipSanitizer","error",-1L,-1,max_files_count,null,null,null,null);
    ZipInputStreamWrapper zip = new ZipInputStreamWrapper(new BufferedInputStream(new FileInputStream(zipFile)),rule);
    byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
    FileOutputStream fos = null;
    try
    {
      ZSecZipEntry entry;
      while ((entry = zip.getNextEntry()) != null)
      {
        try
        {
          String fileName = entry.getName();
          File file = new File(outputPath + fileName);
          // Resolves .. segments and links, then requires the result to lie inside the canonical
          // output directory plus a separator, so an entry like ../x, or one resolving to a
          // sibling such as /tmp/outside for /tmp/out, fails with INVALID_ZIP_PATH.
          String canonicalDestinationFile = file.getCanonicalPath();
          if (!canonicalDestinationFile.startsWith(outputDirectory.getCanonicalPath() + File.separator))
          {
            throw new LogException(LogException.LogErrorCodes.INVALID_ZIP_PATH, "Entry is outside of the target directory: " + canonicalDestinationFile);
          }
          if (entry.isDirectory())
          {
            if (!file.exists())
            {
              file.mkdirs();
            }
            // Directory entries only create folders; no data is copied for them.
            continue;
          }
          else if(!new File(file.getParent()).exists())
          {
           new File(file.getParent()).mkdirs();
          }
          // Parents are created first because an archive may list a file with no directory entry
          // of its own, or list it before that entry.
          fos = new FileOutputStream(file);
          ZipInputStream inputStream = zip.getStream();
          int len;
          // getStream yields only the current entry's data; the loop stops once read returns no
          // bytes.
          while ((len = inputStream.read(buffer)) > 0)
          {
            fos.write(buffer, 0, len);
          }
        }
        finally
        {
          IOUtil.closeStream(fos);
        }
      }
    }
    finally
    {
      zip.close();
    }
    if (deleteZip)
    {
      // Reached only after every entry was extracted without an exception.
      new File(zipFile).delete();
    }
  }

  
  static
  {
    // fastestInstance picks the fastest available LZ4 implementation once; the compressors and
    // decompressor built from it are reused by all static calls.
    LZ4_FACTORY = LZ4Factory.fastestInstance();
    LZ4_COMPRESSOR = LZ4_FACTORY.fastCompressor();
    LZ4_DECOMPRESSOR = LZ4_FACTORY.fastDecompressor();
    LZ4_HIGH_COMPRESSOR = LZ4_FACTORY.highCompressor();
  }

  public static byte[] compress(final byte[] src)
  {
    return compress(src, 0, src.length);
  }

  public static byte[] compress(final byte[] src, final int srcLen)
  {
    return compress(src, 0, srcLen);
  }

  public static byte[] compress(final byte[] src, final int srcOff, final int srcLen)
  {
    return LZ4_COMPRESSOR.compress(src, srcOff, srcLen);
  }

  public static byte[] highCompress(final byte[] src, final int srcLen)
  {
    return highCompress(src, 0, srcLen);
  }

  public static byte[] highCompress(final byte[] src, final int srcOff, final int srcLen)
  {
    return LZ4_HIGH_COMPRESSOR.compress(src, srcOff, srcLen);
  }

  public static byte[] decompress(final byte[] src, final int destLength)
  {
    return decompress(src, 0, destLength);
  }

  /**
   * The fast decompressor needs the exact original length, so callers must keep it with the
   * compressed bytes: data compressed from 5000 bytes is decompressed with destLength 5000.
   */
  public static byte[] decompress(final byte[] src, final int srcOff, final int destLength)
  {
    return LZ4_DECOMPRESSOR.decompress(src, srcOff, destLength);
  }

  public static byte[] compressData(String compressionType, byte[] data, int srcOff, int srcLen)
  {
    byte[] compressData;
    // Any type other than exactly "high" (case-sensitive) uses the fast compressor; a null type
    // throws NullPointerException.
    if (compressionType.equals(HIGH))
    {
      compressData = highCompress(data, srcOff, srcLen);
    }
    else
    {
      compressData = compress(data, srcOff, srcLen);
    }
    if (srcLen != 0 && compressData.length != 0)
    {
      // Logs the space saved: 1000 bytes compressed to 250 gives percentage 25, logged as 75%. The
      // srcLen check above keeps this from dividing by zero.
      double percentage = (double) compressData.length / (double) srcLen * 100.00;
      LOGGER.log(Level.FINE, "Original Size : {0}(bytes:{3}), Compress Size : {1}(bytes:{4}), Percentage : {2}%", new Object[] { SizeUtil.getBytesinReadableFormat(srcLen), SizeUtil.getBytesinReadableFormat(compressData.length), 100.00 - percentage, srcLen, compressData.length });
    }
    else
    {
      LOGGER.log(Level.INFO, "Getting empty bytes either by orginial Bytes : {0} Or Compress Bytes : {1}", new Object[] { srcLen, compressData.length });
    }
    return compressData;
  }
  
  public static void main(String[] args) {}
  
  public static ZipParameters getZipParams() {
    // Settings for zip4j writers: DEFLATE at normal level, with files encrypted using standard ZIP
    // encryption.
    ZipParameters zipParams = new ZipParameters();
    zipParams.setCompressionMethod(CompressionMethod.DEFLATE);
    zipParams.setCompressionLevel(CompressionLevel.NORMAL);
    zipParams.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
    zipParams.setEncryptFiles(true);
    return zipParams;
  }
}

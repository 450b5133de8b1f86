/*
 * Checks ZipUtil on real files in a temporary folder: a folder tree zipped and extracted again, a
 * missing source, an archive entry that would land outside the target folder, and a round trip
 * through both compressors. Failures are expected as LogException carrying a specific error code.
 */
package com.zoho.logs.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zoho.logs.common.exception.LogException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void folderZipsAndExtractsWithItsTree() throws Exception {
		File in = tmp.newFolder("in");
		new File(in, "sub").mkdir();
		new File(in, "empty").mkdir();
		Files.write(new File(in, "sub/b.txt").toPath(), "world".getBytes(StandardCharsets.UTF_8));
		// The archive is written beside "in", not inside it, so zipping does not pick up its own
		// output.
		String zip = new File(tmp.getRoot(), "in.zip").getPath();
		ZipUtil.createZip(zip, in.getPath());
		File out = new File(tmp.getRoot(), "out");
		ZipUtil.extractZip(zip, out.getPath());
		// Extraction puts the tree under "out/in", so the entries carry the source folder's own
		// name. The empty folder has to come back too, which needs a directory entry of its own in
		// the archive.
		assertEquals("world", new String(Files.readAllBytes(new File(out, "in/sub/b.txt").toPath()), StandardCharsets.UTF_8));
		assertTrue(new File(out, "in/empty").isDirectory());
		try {
			// A source path that does not exist is expected to fail with FILE_NOT_FOUND rather
			// than produce an empty archive.
			ZipUtil.createZip(zip, new File(tmp.getRoot(), "missing").getPath());
			fail();
		} catch (LogException e) {
			assertEquals(LogException.LogErrorCodes.FILE_NOT_FOUND, e.getErrorCode());
		}
	}

	@Test
	public void entryOutsideTheTargetIsRefused() throws Exception {
		File zip = tmp.newFile("evil.zip");
		try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zip))) {
			// "../evil.txt" would resolve to the temporary root beside "out". Extraction must
			// refuse it with INVALID_ZIP_PATH and write nothing there.
			zipOut.putNextEntry(new ZipEntry("../evil.txt"));
			zipOut.write(1);
			zipOut.closeEntry();
		}
		try {
			ZipUtil.extractZip(zip.getPath(), new File(tmp.getRoot(), "out").getPath());
			fail();
		} catch (LogException e) {
			assertEquals(LogException.LogErrorCodes.INVALID_ZIP_PATH, e.getErrorCode());
		}
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
	}

	@Test
	public void lz4RoundTrips() {
		byte[] data = "abcabcabcabcabcabcabcabcabcabcabcabc".getBytes(StandardCharsets.UTF_8);
		byte[] fast = ZipUtil.compress(data);
		// Only the fast output is required to be smaller than the input. Both outputs must
		// decompress back to the same bytes when given the original length.
		byte[] high = ZipUtil.compressData("high", data, 0, data.length);
		assertTrue(fast.length < data.length);
		assertArrayEquals(data, ZipUtil.decompress(fast, data.length));
		assertArrayEquals(data, ZipUtil.decompress(high, data.length));
	}
}

/*
 * Before each test, builds a source tree in a fresh temp directory inside the working directory: a
 * UTF-8 text file, a 5000-byte random file, an empty directory and a file on a deep path. Tests
 * run it through Zip's tar.gz and zip functions and compare the result with assertSameTree. Other
 * tests check that an existing archive is not overwritten, that an entry escaping the target is
 * refused, and that gzip and compress give the bytes back.
 */
package com.dallanex.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;

public class ZipTest {
	private Path work;
	/** A path that, with "src/" before it, is longer than the 100 bytes of a plain tar name. */
	private static final String LONG = "sub/" + String.join("", java.util.Collections.nCopies(12, "directory/")) + "long.bin";

	@Before
	public void makeTree() throws IOException {
		work = Files.createTempDirectory(new File("").getAbsoluteFile().toPath(), "zip");
		Path src = work.resolve("src");
		Files.createDirectories(src.resolve("sub"));
		// An empty directory checks that folders with no files survive the round trip.
		Files.createDirectories(src.resolve("empty"));
		Files.write(src.resolve("a.txt"), "text 中文".getBytes(StandardCharsets.UTF_8));
		byte[] bs = new byte[5000];
		new java.util.Random(2).nextBytes(bs);
		Files.write(src.resolve("sub/b.bin"), bs);
		// With "src/" before it the path is 4 + 4 + 120 + 8 = 136 bytes.
		Files.createDirectories(src.resolve(LONG).getParent());
		Files.write(src.resolve(LONG), bs);
	}

	private void assertSameTree(Path out) throws IOException {
		Path src = work.resolve("src");
		assertArrayEquals(Files.readAllBytes(src.resolve("a.txt")), Files.readAllBytes(out.resolve("src/a.txt")));
		assertArrayEquals(Files.readAllBytes(src.resolve("sub/b.bin")), Files.readAllBytes(out.resolve("src/sub/b.bin")));
		assertTrue(Files.isDirectory(out.resolve("src/empty")));
		assertArrayEquals(Files.readAllBytes(src.resolve(LONG)), Files.readAllBytes(out.resolve("src").resolve(LONG)));
	}

	@Test
	public void tarGzArchiveThenUnarchiveGivesTheTreeBack() throws IOException {
		String tgz = work.resolve("src.tar.gz").toString();
		// The archive keeps the directory name, so the tree comes back under out/src.
		Zip.archive(tgz, work.resolve("src").toString());
		Zip.unarchive(tgz, work.resolve("out").toString());
		assertSameTree(work.resolve("out"));
		try {
			Zip.archive(tgz, work.resolve("src").toString());
			fail("an existing archive was overwritten");
		} catch (IOException e) {
			// The archive now exists, so a second call must throw rather than overwrite it.
			assertTrue(e.getMessage().endsWith("is exists!"));
		}
	}

	@Test
	public void zipThenUnzipGivesTheNamedFilesBack() throws IOException {
		String zip = work.resolve("src.zip").toString();
		// Entries are named relative to work, starting at src, so unzip recreates out/src.
		Zip.zip(zip, work.toString(), "src");
		Zip.unzip(zip, work.resolve("out").toString());
		assertSameTree(work.resolve("out"));
	}

	@Test
	public void unzipRefusesAnEntryOutsideTheTarget() throws IOException {
		File zip = work.resolve("evil.zip").toFile();
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		// From work/out this name resolves to work/evil.txt, outside the target.
		zos.putNextEntry(new ZipEntry("../evil.txt"));
		zos.write("x".getBytes());
		zos.close();
		try {
			Zip.unzip(zip.toString(), work.resolve("out").toString());
			fail("entry outside the target was written");
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("is outside of"));
		}
		assertFalse(Files.exists(work.resolve("evil.txt")));
	}

	@Test
	public void gzipAndCompressGiveTheBytesBack() {
		byte[] bs = "some text, some text, some text".getBytes();
		assertArrayEquals(bs, Zip.gunzip(Zip.gzip(bs)));
		assertArrayEquals(bs, Zip.uncompress(Zip.compress(bs)));
		// A null input gives null rather than an empty archive.
		assertNull(Zip.gzip(null));
	}
}

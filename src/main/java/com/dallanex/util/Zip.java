/*
 * Creates and extracts tar archives, gzip-wrapped when the file name ends in "gz", and zip
 * archives, and compresses byte arrays in memory with gzip or zlib deflate. archive and zip check
 * their arguments, then pass each named path to tarEntry or zipEntry. Those recurse into
 * directories, store entries under paths relative to the base directory and record empty
 * directories explicitly. unarchive and unzip stream each entry out under the destination after
 * checkEntryPath accepts it; they refuse to overwrite files and restore modification times. The
 * byte-array helpers print or swallow I/O errors instead of throwing.
 */
package com.dallanex.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class Zip {

	private static final Log4j LOGGER = new Log4j();

	static final int BUFFER = 2048;

	/**
	 * Accepts only an entry whose canonical path is the destination or lies inside it. The
	 * separator is appended before the prefix test, so with destination /data/out an entry
	 * resolving to /data/outside fails instead of matching the shared text; a name such as ../x
	 * fails the same way.
	 */
	private static void checkEntryPath(File dir, File entryFile, String name)
			throws IOException {
		String base = dir.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base
				+ File.separator;
		String path = entryFile.getCanonicalPath();
		if (!path.equals(base) && !path.startsWith(prefix)) {
			throw new IOException(name + " is outside of " + dir + "!");
		}
	}

	/**
	 * Logs a close failure at debug level so that it cannot replace the main exception.
	 */
	private static void closeStream(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			LOGGER.debug(e);
		}
	}

	public static final void archive(String tarFilename, String baseDir,
			String... filenames) throws IOException {
		File tarFile = new File(tarFilename);
		if (tarFile.exists()) {
			throw new IOException(tarFile + " is exists!");
		}
		File dir = new File(baseDir);
		if (!dir.isDirectory()) {
			throw new IOException(baseDir + " is not a directory!");
		}
		if (filenames == null || filenames.length == 0) {
			// With no names, the directory itself is archived from its parent: baseDir /srv/logs
			// becomes the single name logs under /srv, so every entry starts with logs/.
			filenames = new String[] { dir.getName() };
			baseDir = new File(dir.getAbsolutePath()).getParent();
		}
		OutputStream os = new FileOutputStream(tarFilename);
		// Matches both .tar.gz and .tgz; unarchive applies the same suffix test when reading.
		if (tarFilename.endsWith("gz")) {
			os = new GZIPOutputStream(os);
		}

		TarArchiveOutputStream zos = new TarArchiveOutputStream(os);
		// Names over 100 bytes go into PAX headers.
		zos.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
		try {
			for (String filename : filenames) {
				tarEntry(zos, baseDir, filename);
			}
		} finally {
			// The tar's last blocks are written here, so a failure is the caller's to see.
			zos.close();
		}
	}

	private static void tarEntry(TarArchiveOutputStream zos, String baseDir,
			String filename) throws IOException {
		File file = new File(baseDir + "/" + filename);
		if (file.isDirectory()) {
			String[] fs = file.list();
			// A directory with children gets no entry of its own; only an empty one is recorded,
			// with a trailing slash so that it reads back as a directory.
			if (fs.length == 0) {// 空目录做特殊处理
				filename = filename.endsWith("/") ? filename : filename + "/";
				TarArchiveEntry entry = new TarArchiveEntry(filename);
				entry.setModTime(file.lastModified());
				zos.putArchiveEntry(entry);
				zos.closeArchiveEntry();
				return;
			}
			for (String f : fs) {
				tarEntry(zos, baseDir, filename + "/" + f);
			}
			return;
		}

		TarArchiveEntry entry = new TarArchiveEntry(filename);
		// The tar header carries the size, so it is set before putArchiveEntry writes the header.
		entry.setSize(file.length());
		entry.setModTime(file.lastModified());
		zos.putArchiveEntry(entry);
		BufferedInputStream origin = new BufferedInputStream(
				new FileInputStream(baseDir + "/" + filename), BUFFER);
		byte data[] = new byte[BUFFER];
		int count;
		try {
			while ((count = origin.read(data, 0, BUFFER)) != -1) {
				zos.write(data, 0, count);
			}
		} finally {
			// Entry-close errors are only logged, so an exception from the copy loop is the one
			// the caller sees; the source file is closed either way.
			try {
				zos.closeArchiveEntry();
			} catch (IOException e) {
				LOGGER.debug(e);
			}
			closeStream(origin);
		}
	}

	public static final void unarchive(String filename, String destDir)
			throws IOException {
		int count;
		byte data[] = new byte[BUFFER];

		File dir = new File(destDir);
		if (!dir.exists()) {
			// A missing destination is created with its parents; the next test then rejects a path
			// that exists as a file.
			dir.mkdirs();
		}
		if (!dir.isDirectory()) {
			throw new IOException(destDir + " is not a directory!");
		}

		InputStream is = new FileInputStream(filename);
		if (filename.endsWith("gz")) {
			is = new GZIPInputStream(is);
		}
		TarArchiveInputStream zis = new TarArchiveInputStream(is);
		try {
			TarArchiveEntry entry;
			while ((entry = zis.getNextTarEntry()) != null) {
				// The name is joined as plain text, so the canonical check on the next line is
				// what keeps ../ entries inside destDir.
				File entryFile = new File(destDir + "/" + entry.getName());
				checkEntryPath(dir, entryFile, entry.getName());
				// A directory entry, as archive writes for an empty directory, is made as one.
				if (entry.isDirectory()) {
					entryFile.mkdirs();
					continue;
				}
				// Extraction stops at the first existing file, and entries already written stay on
				// disk.
				if (entryFile.exists()) {
					throw new IOException(entryFile + " is exists!");
				}
				File pdir = new File(entryFile.getAbsolutePath())
						.getParentFile();
				if (!pdir.exists()) {
					pdir.mkdirs();
				}

				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(entryFile), BUFFER);
				try {
					// read returns -1 at the end of the current entry, so this loop copies exactly
					// one entry.
					while ((count = zis.read(data, 0, BUFFER)) != -1) {
						bos.write(data, 0, count);
					}
					bos.flush();
				} finally {
					bos.close();
				}
				// Set after the stream is closed, so the write itself cannot overwrite the
				// restored time.
				entryFile.setLastModified(entry.getModTime().getTime());
			}
		} finally {
			closeStream(zis);
		}
	}

	public static final void unzip(String filename, String destDir)
			throws IOException {
		int count;
		byte data[] = new byte[BUFFER];

		File dir = new File(destDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		if (!dir.isDirectory()) {
			throw new IOException(destDir + " is not a directory!");
		}

		@SuppressWarnings("resource")
		ZipInputStream zis = new ZipInputStream(new FileInputStream(filename));
		try {
			ZipEntry entry;
			// Follows the same steps as unarchive: path check, directory creation, an abort on an
			// existing file, and the time restored after closing.
			while ((entry = zis.getNextEntry()) != null) {
				File entryFile = new File(destDir + "/" + entry.getName());
				checkEntryPath(dir, entryFile, entry.getName());
				if (entry.isDirectory()) {
					entryFile.mkdirs();
					continue;
				}
				if (entryFile.exists()) {
					throw new IOException(entryFile + " is exists!");
				}
				File pdir = new File(entryFile.getAbsolutePath())
						.getParentFile();
				if (!pdir.exists()) {
					pdir.mkdirs();
				}

				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(entryFile), BUFFER);
				try {
					while ((count = zis.read(data, 0, BUFFER)) != -1) {
						bos.write(data, 0, count);
					}
					bos.flush();
				} finally {
					bos.close();
				}
				entryFile.setLastModified(entry.getTime());
			}
		} finally {
			closeStream(zis);
		}
	}

	public static final void zip(String zipFilename, String workDir,
			String... filenames) throws IOException {
		File zipFile = new File(zipFilename);
		if (zipFile.exists()) {
			throw new IOException(zipFile + " is exists!");
		}
		File dir = new File(workDir);
		if (!dir.isDirectory()) {
			throw new IOException(workDir + " is not a directory!");
		}
		if (filenames == null || filenames.length == 0) {
			filenames = new String[] { dir.getName() };
			workDir = new File(dir.getAbsolutePath()).getParent();
		}
		// No gzip layer here; the zip stream compresses each entry itself.
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(
				zipFilename));
		try {
			for (String filename : filenames) {
				zipEntry(zos, workDir, filename);
			}
		} finally {
			// The central directory is written here, so a failure is the caller's to see.
			zos.close();
		}
	}

	private static void zipEntry(ZipOutputStream zos, String workDir,
			String filename) throws IOException {
		File file = new File(workDir + "/" + filename);
		if (file.isDirectory()) {
			String[] fs = file.list();
			if (fs.length == 0) {// 空目录做特殊处理
				filename = filename.endsWith("/") ? filename : filename + "/";
				ZipEntry entry = new ZipEntry(filename);
				entry.setTime(file.lastModified());
				zos.putNextEntry(entry);
				zos.closeEntry();
				return;
			}
			for (String f : fs) {
				zipEntry(zos, workDir, filename + "/" + f);
			}
			return;
		}

		// Unlike the tar path, no size is set before writing; the zip stream records sizes after
		// the data.
		ZipEntry entry = new ZipEntry(filename);
		entry.setTime(file.lastModified());
		zos.putNextEntry(entry);
		BufferedInputStream origin = new BufferedInputStream(
				new FileInputStream(workDir + "/" + filename), BUFFER);
		byte data[] = new byte[BUFFER];
		int count;
		try {
			while ((count = origin.read(data, 0, BUFFER)) != -1) {
				zos.write(data, 0, count);
			}
		} finally {
			try {
				zos.closeEntry();
			} catch (Exception e) {
				LOGGER.debug(e);
			}
			closeStream(origin);
		}
	}

	public static final byte[] gzip(byte[] bs) {
		if (bs == null) {
			return null;
		}

		ByteArrayOutputStream out = null;
		GZIPOutputStream zout = null;
		try {
			out = new ByteArrayOutputStream();
			zout = new GZIPOutputStream(out);
			zout.write(bs);
			// close writes the gzip trailer, and the bytes are incomplete without it; it also
			// frees the deflater. Null in gives null out.
			zout.close();
		} catch (IOException e) {
		}
		return out.toByteArray();
	}

	public static final byte[] gunzip(byte[] compressed) {
		if (compressed == null) {
			return null;
		}

		ByteArrayOutputStream out = null;
		ByteArrayInputStream in = null;
		GZIPInputStream zin = null;
		try {
			out = new ByteArrayOutputStream();
			in = new ByteArrayInputStream(compressed);
			// Input without a gzip header fails here, leaving zin null and returning an empty
			// array; an error later in the stream returns the bytes decoded up to that point.
			zin = new GZIPInputStream(in);
			byte buffer[] = new byte[1024];
			int offset = -1;
			while ((offset = zin.read(buffer)) != -1) {
				out.write(buffer, 0, offset);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (zin != null) {
				try {
					zin.close();
				} catch (IOException e) {
				}
			}
		}
		return out.toByteArray();
	}

	/**
	 * Produces zlib-format deflate data, which uncompress reads and gunzip does not; null in gives
	 * null out.
	 */
	public static final byte[] compress(byte[] bs) {
		if (bs == null) {
			return null;
		}

		ByteArrayOutputStream out = null;
		DeflaterOutputStream zout = null;
		try {
			out = new ByteArrayOutputStream();
			zout = new DeflaterOutputStream(out);
			zout.write(bs);
			zout.close();
		} catch (IOException e) {
		}
		return out.toByteArray();
	}

	public static final byte[] uncompress(byte[] compressed) {
		if (compressed == null) {
			return null;
		}

		ByteArrayOutputStream out = null;
		ByteArrayInputStream in = null;
		InflaterInputStream zin = null;
		try {
			out = new ByteArrayOutputStream();
			in = new ByteArrayInputStream(compressed);
			// A bad zlib header or corrupt data prints a trace and returns the bytes decoded
			// before the error, possibly none.
			zin = new InflaterInputStream(in);
			byte buffer[] = new byte[1024];
			int offset = -1;
			while ((offset = zin.read(buffer)) != -1) {
				out.write(buffer, 0, offset);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (zin != null) {
				try {
					zin.close();
				} catch (IOException e) {
				}
			}
		}
		return out.toByteArray();
	}

}

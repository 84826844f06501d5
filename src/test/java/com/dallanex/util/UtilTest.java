/*
 * Unit tests for assorted utilities, each working on files in the working directory. FieldableFile
 * writes and reads delimited and fixed-width fields. BeanUtils copies properties and
 * PropertiesUtil reloads files that change. Also tested are JSONStringer, Round, SortedList,
 * FileOper, DES3Util round trips, and Log4j logger naming. GraceStopAsyncAppender is run in a
 * child JVM to see queued events written when that JVM exits.
 */
package com.dallanex.util;

import static org.junit.Assert.*;

import com.dallanex.util.json.JSONStringer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.slf4j.LoggerFactory;

import com.dallanex.util.logger.GraceStopAsyncAppender;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.read.ListAppender;

public class UtilTest {

	@Test
	public void fieldableFileWritesDelimitedFieldsUnderAnInsertedHead() throws Exception {
		FieldableFile ff = new FieldableFile("fields.txt");
		ff.open(true, "|");
		ff.writeFields(new String[] { "a", "", "中文" });
		// The head is inserted after a row has been written, yet it reads back first, so
		// insertHead puts it at the start of the file.
		ff.insertHead("HEAD");
		ff.writeFields(new String[] { "b", "c", "" });
		ff.close();

		ff.open(false, "|");
		assertEquals("HEAD", ff.readLine());
		// Empty fields, including a trailing one, come back as empty strings.
		assertArrayEquals(new String[] { "a", "", "中文" }, ff.readFields());
		assertArrayEquals(new String[] { "b", "c", "" }, ff.readFields());
		assertNull(ff.readFields());
		ff.close();
	}

	@Test
	public void fieldableFileWritesAndReadsFixedWidthsInBytes() throws Exception {
		FieldableFile ff = new FieldableFile("widths.txt");
		// Widths are in bytes: 4 pads "ab" on the right to "ab  ", and -6 right-aligns "中" (3
		// UTF-8 bytes) behind 3 spaces; the third field has no width and is dropped.
		ff.open(true, new int[] { 4, -6 });
		ff.writeFields(new String[] { "ab", "中", "beyond the widths" });
		// "toolong" is cut to its first 4 bytes, and "x" gets 5 leading spaces.
		ff.writeFields(new String[] { "toolong", "x" });
		ff.close();
		assertEquals("ab     中\ntool     x\n", new String(Files.readAllBytes(Paths.get("widths.txt")), StandardCharsets.UTF_8));

		// A last width of -1 returns the rest of the line, padding included, so "   中" and "
		// x" come back whole.
		ff.open(false, new int[] { 4, -1 });
		assertArrayEquals(new String[] { "ab  ", "   中" }, ff.readFields());
		assertArrayEquals(new String[] { "tool", "     x" }, ff.readFields());
		ff.close();
	}

	@Test
	public void fieldableFileMainWritesHeadRowsAndTail() throws Exception {
		// main writes into 1258/1258.file, so the directory must exist first.
		new File("1258").mkdirs();
		FieldableFile.main(new String[0]);
		assertEquals("this head\n111,cdef,adsf\n222,cdef,adsf\nthis tail\n",
				new String(Files.readAllBytes(Paths.get("1258/1258.file")), StandardCharsets.UTF_8));
	}

	public static class Source {
		public String getA() {
			return "  ";
		}

		public String getAa() {
			return null;
		}

		public String getB() {
			return "no setter";
		}
	}

	@Test
	public void copyPropertiesCopiesMatchingGettersAndSkipsNullAndBlank() {
		// Values from B fill both fields; the second copy from Source leaves them, since its
		// values are blank or null.
		AA dest = new AA();
		BeanUtils.copyProperties(dest, new B());
		assertEquals("a from B", dest.getA());
		assertEquals("aa from B", dest.getAa());

		BeanUtils.copyProperties(dest, new Source());
		assertEquals("a from B", dest.getA());
		assertEquals("aa from B", dest.getAa());
	}

	@Test
	public void jsonStringerGivesTextOnlyWhenDone() {
		JSONStringer js = new JSONStringer();
		js.object().key("name").value("x\"y").key("n");
		// toString gives null while the object is still open.
		assertNull(js.toString());
		js.value(1).endObject();
		assertEquals("{\"name\":\"x\\\"y\",\"n\":1}", js.toString());
	}

	@Test
	public void roundTakesHalvesAwayFromZero() {
		// Halves go away from zero: 1.125 becomes 1.13 and -1.125 becomes -1.13.
		assertEquals(1.13, Round.round(1.125, 2), 0);
		assertEquals(-1.13, Round.round(-1.125, 2), 0);
		// 1.005 * 1000 is 1004.9999... in binary
		assertEquals(1.01, Round.round(1.005, 2), 0);
		Locale locale = Locale.getDefault();
		// Under this locale the decimal separator is a comma; the result must not change.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals(1.13, Round.round(1.125, 2), 0);
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals(3L, Round.round(2.5));
		assertEquals(-3L, Round.round(-2.5));
		// 2.1 gives 3 and -2.5 gives -2, both the next integer up.
		assertEquals(3, Round.toRightInt(2.1));
		assertEquals(-2, Round.toRightInt(-2.5));
	}

	@Test
	public void sortedListKeepsOrderAndReplacesAnEqualElement() {
		SortedList sl = new SortedList();
		sl.addAll(java.util.Arrays.asList("dabc", "abcd", "abcdf", "abcde"));
		// An equal element replaces the one there, so the size stays 4.
		sl.add("abcd");
		assertEquals("[abcd, abcde, abcdf, dabc]", sl.toString());
		assertEquals(4, sl.size());

		SortedList reversed = new SortedList(Collections.reverseOrder());
		reversed.addAll(java.util.Arrays.asList(1, 3, 2));
		assertEquals(3, reversed.first());
		// Under the reversed comparator the largest value is first and the smallest last.
		assertEquals(1, reversed.removeLast());
	}

	@Test
	public void propertiesUtilReadsTypedValuesAndSeesChanges() throws Exception {
		File file = new File("typed.properties");
		Files.write(file.toPath(), "n = 5 \nflag=TRUE\nbad=x\n".getBytes(StandardCharsets.ISO_8859_1));
		// The value "5 " has a trailing space and still reads as 5; the name works with or without
		// ".properties".
		assertEquals(5, PropertiesUtil.getInteger("typed", "n"));
		assertEquals(7, PropertiesUtil.getInteger("typed", "bad", 7));
		assertEquals(7, PropertiesUtil.getInteger("typed", "missing", 7));
		assertTrue(PropertiesUtil.getBoolean("typed", "flag"));
		// A value that isn't "true" in any case reads as false rather than the default.
		assertFalse(PropertiesUtil.getBoolean("typed", "bad", true));
		assertEquals("dft", PropertiesUtil.getString("nosuchfile", "n", "dft"));

		PropertiesUtil.setString("typed", "n", "6");
		assertEquals(6, PropertiesUtil.getInteger("typed.properties", "n"));

		Files.write(file.toPath(), "n=8\n".getBytes(StandardCharsets.ISO_8859_1));
		// Moving the timestamp 10 s ahead makes the change visible even where file times are
		// coarse.
		file.setLastModified(System.currentTimeMillis() + 10000);
		assertEquals(8, PropertiesUtil.getInteger("typed", "n"));
		// flag is gone from the new file, so the whole file was read again, not merged.
		assertNull(PropertiesUtil.getString("typed", "flag"));
	}

	@Test
	public void fileOperCopiesTheBytes() throws Exception {
		byte[] bs = new byte[70000];
		new java.util.Random(1).nextBytes(bs);
		Files.write(Paths.get("copy-src.bin"), bs);
		FileOper.copy("copy-src.bin", "copy-dest.bin");
		assertArrayEquals(bs, Files.readAllBytes(Paths.get("copy-dest.bin")));
	}

	@Test
	public void des3UtilGivesTheTextBack() throws Exception {
		// 3DES takes a 24-byte key here, plain DES below an 8-byte one.
		String key = "YOUR_24_BYTE_3DES_KEY___";
		String secret = DES3Util.encrypt3DES("汉字 and text", key);
		assertEquals("汉字 and text", DES3Util.decrypt3DES(secret, key));
		assertEquals("汉字", DES3Util.decrypt(DES3Util.encrypt("汉字", "8bytekey"), "8bytekey"));
	}

	/** Logs through a GraceStopAsyncAppender into grace.log and exits without stopping it. */
	public static class GraceStopMain {
		/**
		 * Nothing stops the async appender, so only its own handling at exit can write the events
		 * still queued.
		 */
		public static void main(String[] args) {
			LoggerContext ctx = (LoggerContext) LoggerFactory.getILoggerFactory();
			PatternLayoutEncoder encoder = new PatternLayoutEncoder();
			encoder.setContext(ctx);
			encoder.setPattern("%msg%n");
			encoder.start();
			// slow, so that events are still queued when main returns
			FileAppender<ILoggingEvent> file = new FileAppender<ILoggingEvent>() {
				protected void append(ILoggingEvent event) {
					try {
						// About 2 ms per event makes 1000 events take at least 2 s, far longer
						// than main needs to queue them.
						Thread.sleep(2);
					} catch (InterruptedException e) {
					}
					super.append(event);
				}
			};
			file.setContext(ctx);
			file.setFile("grace.log");
			file.setAppend(false);
			file.setEncoder(encoder);
			file.start();
			GraceStopAsyncAppender async = new GraceStopAsyncAppender();
			async.setContext(ctx);
			async.addAppender(file);
			async.start();
			Logger log = ctx.getLogger("grace");
			log.addAppender(async);
			for (int i = 0; i < 1000; i++) {
				log.warn("event " + i);
			}
		}
	}

	@Test
	public void graceStopAsyncAppenderWritesQueuedEventsAtExit() throws Exception {
		// A child JVM with the same class path lets the test watch an exit without stopping this
		// JVM's logging.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), GraceStopMain.class.getName()).inheritIO().start();
		assertEquals(0, p.waitFor());
		java.util.List<String> lines = Files.readAllLines(Paths.get("grace.log"));
		// All 1000 events were written, in order, the last being event 999.
		assertEquals(1000, lines.size());
		assertEquals("event 999", lines.get(999));
	}

	@Test
	public void log4jNamesItsLoggerAfterTheCallerAndJoinsMpspValues() {
		Logger root = (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
		ListAppender<ILoggingEvent> events = new ListAppender<ILoggingEvent>();
		events.start();
		// The root appender sees events from every logger that passes to root, including MPSP.
		root.addAppender(events);
		try {
			new Log4j().info("hello ", 1);
			Log4j.mpsp("a", null, 3);
		} finally {
			root.detachAppender(events);
		}
		// The logger is named after the calling class.
		assertEquals(UtilTest.class.getName(), events.list.get(0).getLoggerName());
		assertEquals("hello 1", events.list.get(0).getFormattedMessage());
		assertEquals("MPSP", events.list.get(1).getLoggerName());
		// Values join with commas and null gives an empty field.
		assertEquals("a,,3", events.list.get(1).getFormattedMessage());
	}
}

/*
 * Starts two stub SMS gateways once for the class, an HTTP one and a socket-link one. System
 * properties sms.http.ip/port and sms.ip/port point the senders at them. Each gateway records
 * every message it takes in a queue of [number, text] pairs. Tests send through SmsUtil2, SmsUtil,
 * SmsUtilEE and the logback SMSAppender, then drain the queue with take, which waits for each
 * message, so messages sent on other threads still count. Queues are cleared before each test.
 * Tests that point sms.http.port elsewhere restore it in finally, because later tests read the
 * same property.
 */
package com.dallanex.util;

import static org.junit.Assert.*;

import com.dallanex.stubs.SmsHttpGateway;
import com.dallanex.stubs.SmsLinkGateway;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import com.dallanex.util.logger.SMSAppender;

public class SmsTest {
	private static SmsHttpGateway http;
	private static SmsLinkGateway link;

	@BeforeClass
	public static void gateways() throws IOException {
		http = new SmsHttpGateway(0);
		link = new SmsLinkGateway(0);
		System.setProperty("sms.http.ip", "127.0.0.1");
		System.setProperty("sms.http.port", String.valueOf(http.getPort()));
		System.setProperty("sms.ip", "127.0.0.1");
		System.setProperty("sms.port", String.valueOf(link.getPort()));
	}

	@AfterClass
	public static void stop() throws IOException {
		http.stop();
		link.stop();
	}

	@Before
	public void forget() {
		// Leftovers from an earlier test would otherwise be taken as this test's messages.
		http.received.clear();
		link.received.clear();
	}

	/** The next n SMS a gateway took, each as "number text". */
	private static Set<String> take(BlockingQueue<String[]> received, int n) throws InterruptedException {
		Set<String> got = new HashSet<String>();
		for (int i = 0; i < n; i++) {
			// Waits up to ten seconds per message; a null means it never came, and the message
			// names which one.
			String[] sms = received.poll(10, TimeUnit.SECONDS);
			assertNotNull("SMS " + (i + 1) + " of " + n + " did not arrive", sms);
			// Collected as a set, so arrival order doesn't matter, but two identical messages
			// count once.
			got.add(sms[0] + " " + sms[1]);
		}
		return got;
	}

	private static Set<String> set(String... items) {
		return new HashSet<String>(Arrays.asList(items));
	}

	@Test
	public void smsUtil2SendsToEachNumberOfTheRightLength() throws Exception {
		// Numbers split on ';': "123" is dropped for its length and " 13000000002" is still sent,
		// so the space is trimmed. The text's '&', '=' and '+' check that the HTTP call encodes
		// it.
		SmsUtil2.main(new String[] { "13000000001;123; 13000000002", "测试 a&b=c+d" });
		assertEquals(set("13000000001 测试 a&b=c+d", "13000000002 测试 a&b=c+d"), take(http.received, 2));

		// One text with two numbers goes to each of them.
		new SmsUtil2().sendSms(new String[] { "13000000003", "13000000004" }, new String[] { "only" });
		assertEquals(set("13000000003 only", "13000000004 only"), take(http.received, 2));
		// Nothing beyond the four expected messages arrived.
		assertTrue(http.received.isEmpty());
	}

	@Test
	public void smsUtil2WaitsForAGatewaySlowToConnect() throws Exception {
		ServerSocket gateway = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// Two connections fill the accept queue, so the SMS's connect is answered only when its
		// SYN is sent again, about a second later.
		Socket first = new Socket("127.0.0.1", gateway.getLocalPort());
		Socket second = new Socket("127.0.0.1", gateway.getLocalPort());
		BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
		// After 300 ms it accepts and closes the two filler connections, then serves the third,
		// which is the SMS request.
		new Thread(() -> {
			try {
				Thread.sleep(300);
				gateway.accept().close();
				gateway.accept().close();
				try (Socket s = gateway.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
					requests.add(in.readLine());
					// Reads header lines up to the blank line that ends them before answering.
					while (!in.readLine().isEmpty()) {
					}
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				}
			} catch (Exception e) {
				// Any failure is queued, so the final assertion shows it instead of a bare null.
				requests.add(e.toString());
			}
		}).start();
		System.setProperty("sms.http.port", String.valueOf(gateway.getLocalPort()));
		try {
			new SmsUtil2().sendSms("13000000008", "slow");
		} finally {
			System.setProperty("sms.http.port", String.valueOf(http.getPort()));
			first.close();
			second.close();
			gateway.close();
		}
		// Only the start of the request line is checked; the path carries the number and then the
		// text.
		assertTrue(requests.poll(10, TimeUnit.SECONDS).startsWith("PUT /sms/mt2/txt/10658008/13000000008/"));
	}

	@Test
	public void smsUtilSendsOverTheLinkInChineseAndAscii() throws Exception {
		SmsUtil.main(new String[] { "13000000001", "中文短信" });
		assertEquals(set("13000000001 中文短信"), take(link.received, 1));

		new SmsUtil().sendSms(new String[] { "13000000002", "13000000003" }, new String[] { "ascii text", "第二条" });
		assertEquals(set("13000000002 ascii text", "13000000003 第二条"), take(link.received, 2));

		try {
			// The two arrays differ in length, so IOException is thrown and nothing reaches the
			// link.
			new SmsUtil().sendSms(new String[] { "13000000004", "13000000005" }, new String[] { "one" });
			fail("arrays of different lengths were sent");
		} catch (IOException e) {
			assertTrue(link.received.isEmpty());
		}
	}

	@Test
	public void smsUtilEEMainSendsWarningsAndBatchesNoticesByDay() throws Exception {
		// Cleared in finally so the short interval affects only this call.
		System.setProperty("sms.notify.interval", "1");
		try {
			SmsUtilEE.main(new String[0]);
		} finally {
			System.clearProperty("sms.notify.interval");
		}
		String time = TimeUtil.time6();
		// Notices are expected only while time6 lies from 070000 up to but not including 225800;
		// outside that window only the two warnings arrive, hence 2 instead of 6.
		boolean day = time.compareTo("070000") >= 0 && time.compareTo("225800") < 0;
		Set<String> got = take(http.received, day ? 6 : 2);
		assertTrue(got.contains("13000000000 [测试]warnSms-3"));
		assertTrue(got.contains("13000000000 [测试]warnSmsWaitResponse-4"));
		if (day) {
			// notice 1 goes at once; 2, 5 and 6 wait out the interval and go as one batch
			assertTrue(got.contains("13000000000 [测试]notifySms-1"));
			// Batched notices carry a stamp of the form dd/dd dd:dd before the prefix.
			assertEquals(3, got.stream().filter(s -> s.matches("13000000000 \\d\\d/\\d\\d \\d\\d:\\d\\d \\[测试\\]notifySms-[256]")).count());
		}
	}

	@Test
	public void aWarningThatCannotBeSentLandsInTheLog() throws Exception {
		// Deleted first so text left by an earlier run can't pass the check.
		Files.deleteIfExists(Paths.get("smsutilee.log"));
		// Binding then closing gives a port with nothing listening, so the send fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("sms.http.port", String.valueOf(closed.getLocalPort()));
		try {
			new SmsUtilEE("EE").warnSms("13000000007", "lost warning");
			// The log is written later, so this polls up to 100 × 100 ms = 10 s.
			for (int i = 0; i < 100 && !logHas("[13000000007][EE]lost warning"); i++) {
				Thread.sleep(100);
			}
			assertTrue(logHas("[13000000007][EE]lost warning"));
		} finally {
			System.setProperty("sms.http.port", String.valueOf(http.getPort()));
		}
	}

	private static boolean logHas(String text) throws IOException {
		return Files.exists(Paths.get("smsutilee.log"))
				&& new String(Files.readAllBytes(Paths.get("smsutilee.log")), StandardCharsets.UTF_8).contains(text);
	}

	@Test
	public void smsAppenderSendsByLevel() throws Exception {
		String xml = "<configuration>"
				+ "<appender name='SMS' class='com.dallanex.util.logger.SMSAppender'>"
				+ "<errorMobileid>13000000011</errorMobileid><warnMobileid>13000000012</warnMobileid>"
				+ "<infoMobileid>13000000013</infoMobileid>"
				+ "<encoder><pattern>%level:%msg%n</pattern></encoder></appender>"
				+ "<logger name='sms' level='INFO' additivity='false'><appender-ref ref='SMS'/></logger>"
				+ "<appender name='SMSEE' class='com.dallanex.util.logger.SMSAppender'>"
				+ "<smsUtilClass>com.dallanex.util.SmsUtilEE</smsUtilClass><prefix>app</prefix>"
				+ "<errorMobileid>13000000021</errorMobileid><warnMobileid>13000000022</warnMobileid>"
				+ "<encoder><pattern>%level:%msg%n</pattern></encoder></appender>"
				+ "<logger name='smsee' level='INFO' additivity='false'><appender-ref ref='SMSEE'/></logger>"
				+ "</configuration>";
		// SMS names three numbers; SMSEE uses SmsUtilEE with prefix "app" and has no info number.
		configure(xml);

		org.slf4j.Logger log = LoggerFactory.getLogger("sms");
		log.error("e1");
		// An error goes to the error, warn and info numbers; a warning skips the error number;
		// info only reaches the info number.
		assertEquals(set("13000000011 ERROR:e1", "13000000012 ERROR:e1", "13000000013 ERROR:e1"), take(http.received, 3));
		log.warn("w1");
		assertEquals(set("13000000012 WARN:w1", "13000000013 WARN:w1"), take(http.received, 2));
		log.info("i1");
		log.debug("d1");
		assertEquals(set("13000000013 INFO:i1"), take(http.received, 1));
		// Waits 200 ms to show d1, below the logger's INFO level, sent nothing.
		assertNull(http.received.poll(200, TimeUnit.MILLISECONDS));

		LoggerFactory.getLogger("smsee").error("e2");
		// SmsUtilEE puts "[app]" before the encoded text.
		assertEquals(set("13000000021 [app]ERROR:e2", "13000000022 [app]ERROR:e2"), take(http.received, 2));
		LoggerFactory.getLogger("smsee").warn("w2");
		// With no info number set, a warning reaches only the warn number.
		assertEquals(set("13000000022 [app]WARN:w2"), take(http.received, 1));
	}

	private static void configure(String xml) throws Exception {
		JoranConfigurator conf = new JoranConfigurator();
		conf.setContext((LoggerContext) LoggerFactory.getILoggerFactory());
		conf.doConfigure(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test(timeout = 30000)
	public void smsAppenderSendsTextLongerThanItsPipeAndKeepsUnflushedText() throws Exception {
		configure("<configuration><appender name='SMSBUF' class='com.dallanex.util.logger.SMSAppender'>"
				+ "<infoMobileid>13000000031</infoMobileid><bufferLength>64</bufferLength>"
				+ "<encoder><pattern>%level:%msg%n</pattern></encoder></appender>"
				+ "<logger name='smsbuf' level='INFO' additivity='false'><appender-ref ref='SMSBUF'/></logger>"
				+ "</configuration>");
		org.slf4j.Logger log = LoggerFactory.getLogger("smsbuf");
		// 100 characters; with "INFO:" and the line separator the event far exceeds the 64 set as
		// bufferLength.
		String text = String.join("", java.util.Collections.nCopies(10, "0123456789"));
		log.info(text);
		// The whole text comes as one SMS, and its trailing line separator is not sent.
		assertEquals(set("13000000031 INFO:" + text), take(http.received, 1));

		// with immediate flush off, the first event waits in the pipe for the second one's flush
		SMSAppender appender = (SMSAppender) ((ch.qos.logback.classic.Logger) log).getAppender("SMSBUF");
		appender.setImmediateFlush(false);
		log.info("b1");
		appender.setImmediateFlush(true);
		log.info("b2");
		// Both events come as one SMS joined by the line separator, with the final one dropped.
		assertEquals(set("13000000031 INFO:b1" + System.lineSeparator() + "INFO:b2"), take(http.received, 1));
	}
}

/*
 * Sends logback events as text messages. start() connects a pipe and gives its output end to the
 * parent appender. Each write grows the pipe buffer and makes the writing thread its reader, and
 * flush() drains the pipe into messages. doSendSMS takes the level from the text before the first
 * colon and forwards the message to the numbers for that level and for the levels below it.
 */
package com.dallanex.util.logger;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.OutputStreamAppender;

import com.dallanex.util.ISmsUtil;
import com.dallanex.util.ISmsUtilEE;
import com.dallanex.util.SmsUtil2;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * 转发日志的短信Appender实现
 */public class SMSAppender extends
		OutputStreamAppender<ILoggingEvent> {
	private String smsUtilClass;
	private String infoMobileid;
	private String warnMobileid;
	private String errorMobileid;
	/**
	 * Put in brackets before the text for plain ISmsUtil and DEV_MODE output; ISmsUtilEE gets it
	 * through setPrefix instead.
	 */
	private String prefix;
	/**
	 * Starting pipe capacity, read when start() builds the pipe; makeRoom can grow the buffer past
	 * it.
	 */
	private int bufferLength = 10240;
	private ISmsUtil smsUtil;

	private class SMSPipedInputStream extends PipedInputStream {
		private SMSPipedInputStream() {
			super(bufferLength);
		}

		/**
		 * Writing and reading back one zero byte from the writing thread makes it the pipe's
		 * reader, so the pipe never finds a dead reader. A negative in means the buffer is empty,
		 * so both indexes restart at zero. The byte goes just before the oldest unread one, so
		 * read() takes it back and leaves unflushed text as it was.
		 */
		public void cheat() throws IOException {
			// Trace on an empty 10240-byte buffer: in and out become 0, out wraps to 10239, read()
			// returns that byte, out wraps back to 0 and meets in, and in is -1 again.
			if (in < 0) {
				in = 0;
				out = 0;
			}

			if (--out < 0)
				out = this.buffer.length - 1;
			this.buffer[this.out] = 0;
			read();
		}

		/**
		 * Grows the buffer to take len more bytes and the zero byte of cheat(): the writing thread
		 * is also the reader, so it cannot wait for a full pipe to drain.
		 */
		public void makeRoom(int len) throws IOException {
			int n = available();
			// Example: 10000 unread bytes plus a 300-byte write on a 10240-byte buffer give a
			// 10301-byte buffer, with the unread bytes at 0..9999, in at 10000 and out at 0; with
			// nothing unread, in stays -1, meaning empty.
			if (n + len >= this.buffer.length) {
				byte[] grown = new byte[n + len + 1];
				read(grown, 0, n);
				this.buffer = grown;
				in = n > 0 ? n : -1;
				out = 0;
			}
		}
	}

	private class SMSPipedOutputStream extends PipedOutputStream {
		private final SMSPipedInputStream pis;

		private SMSPipedOutputStream(SMSPipedInputStream pis)
				throws IOException {
			super(pis);
			this.pis = pis;
		}

		/**
		 * Both write paths make room and claim the reader role before handing bytes to the pipe.
		 */
		public void write(int b) throws IOException {
			this.pis.makeRoom(1);
			this.pis.cheat();
			super.write(b);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			this.pis.makeRoom(len);
			this.pis.cheat();
			super.write(b, off, len);
		}

		public synchronized void flush() throws IOException {
			super.flush();

			// Each read is sent as one message, so text from several writes before one flush can
			// share a message.
			while (this.pis.available() > 0) {
				int n = this.pis.available();
				byte[] buf = new byte[n];
				int r = this.pis.read(buf);
				// Text made only of whitespace still reaches doSendSMS, as an empty message.
				while ((r > 0) && ((buf[(r - 1)] == '\r') || (buf[(r - 1)] == '\n'))) {
					r--;
				}
				SMSAppender.this.doSendSMS(new String(buf, 0, r).trim());
			}
		}
	}

	/**
	 * Does nothing: the appender stays started and the pipe is never closed.
	 */
	public void stop() {
	}

	public void start() {
		// The stream is set before super.start() so the parent starts with it in place; on
		// IOException the parent is never started.
		try {
			SMSPipedInputStream pis = new SMSPipedInputStream();
			SMSPipedOutputStream pos = new SMSPipedOutputStream(pis);
			setOutputStream(pos);
			super.start();
		} catch (IOException e) {
			addError("new PipedOutputStream() call failed.", e);
		}
	}

	protected void doSendSMS(String message) {
		Level level = Level.INFO;
		try {
			// Example: "ERROR: disk full" yields ERROR; with no colon, substring throws and INFO
			// is kept.
			int idx = message.indexOf(':');
			level = Level.toLevel(message.substring(0, idx));
		} catch (Exception e) {
		}
		// Cascade: ERROR reaches the error, warn and info numbers, WARN reaches the warn and info
		// ones, and INFO only the info one; lower levels send nothing.
		if (level.isGreaterOrEqual(Level.ERROR)) {
			doSendSms(this.errorMobileid, message, level);
		}
		if (level.isGreaterOrEqual(Level.WARN)) {
			doSendSms(this.warnMobileid, message, level);
		}
		if (level.isGreaterOrEqual(Level.INFO))
			doSendSms(this.infoMobileid, message, level);
	}

	protected void doSendSms(String mobileid, String message, Level level) {
		if ((mobileid == null) || (mobileid.trim().length() == 0)) {
			return;
		}
		try {
			ISmsUtil su = getSmsUtil();
			// ISmsUtilEE has a method per level and adds the prefix itself; other ISmsUtil types
			// get the prefix prepended here.
			if ((su instanceof ISmsUtilEE)) {
				ISmsUtilEE sue = (ISmsUtilEE) su;
				if (level.isGreaterOrEqual(Level.ERROR)) {
					if (System.getProperty("DEV_MODE") == null)
						sue.warnSmsWaitResponse(mobileid, message);
					else
						System.out.println("warnSmsWaitResponse(" + mobileid
								+ ","
								+ (this.prefix == null ? "" : "[" + this.prefix
										+ "]") + message + ")");
				} else if (level.isGreaterOrEqual(Level.WARN)) {
					if (System.getProperty("DEV_MODE") == null)
						sue.warnSms(mobileid, message);
					else
						System.out.println("warnSms("
								+ mobileid
								+ ","
								+ (this.prefix == null ? "" : "["
										+ this.prefix + "]") + message + ")");
				} else if (level.isGreaterOrEqual(Level.INFO)) {
					if (System.getProperty("DEV_MODE") == null)
						sue.notifySms(mobileid, message);
					else
						System.out.println("notifySms(" + mobileid + ","
								+ (this.prefix == null ? "" : "[" + this.prefix
										+ "]") + message + ")");
				}
			} else if (System.getProperty("DEV_MODE") == null) {
				su.sendSms(mobileid, (this.prefix == null ? "" : "["
						+ this.prefix + "]")
						+ message);
			} else {
				System.out.println("sendSms(" + mobileid + ","
						+ (this.prefix == null ? "" : "[" + this.prefix + "]")
						+ message + ")");
			}
		} catch (Exception e) {
			// Failures become warnings and are not rethrown to the logging call.
			addWarn("sendSms(" + mobileid + "," + message + ") fail", e);
		}
	}

	private ISmsUtil getSmsUtil() {
		// The configured class is tried only while no instance exists, so after a failure SmsUtil2
		// stays in place.
		if ((this.smsUtil == null) && (this.smsUtilClass != null)) {
			try {
				this.smsUtil = ((ISmsUtil) Class.forName(this.smsUtilClass)
						.newInstance());
				if ((this.smsUtil instanceof ISmsUtilEE))
					((ISmsUtilEE) this.smsUtil).setPrefix(this.prefix);
			} catch (Exception e) {
				addError("new " + this.smsUtilClass + " error", e);
			}
		}
		if (this.smsUtil == null)
			this.smsUtil = new SmsUtil2();
		return this.smsUtil;
	}

	public String getSmsUtilClass() {
		return this.smsUtilClass;
	}

	public void setSmsUtilClass(String smsUtilClass) {
		this.smsUtilClass = smsUtilClass;
	}

	public String getInfoMobileid() {
		return this.infoMobileid;
	}

	public void setInfoMobileid(String infoMobileid) {
		this.infoMobileid = infoMobileid;
	}

	public String getWarnMobileid() {
		return this.warnMobileid;
	}

	public void setWarnMobileid(String warnMobileid) {
		this.warnMobileid = warnMobileid;
	}

	public String getErrorMobileid() {
		return this.errorMobileid;
	}

	public void setErrorMobileid(String errorMobileid) {
		this.errorMobileid = errorMobileid;
	}

	public String getPrefix() {
		return this.prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public int getBufferLength() {
		return this.bufferLength;
	}

	public void setBufferLength(int bufferLength) {
		this.bufferLength = bufferLength;
	}
}

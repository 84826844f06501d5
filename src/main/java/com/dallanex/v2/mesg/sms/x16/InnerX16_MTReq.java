/*
 * A plain holder: callers set each field through its setter, then getBytes builds the wire form
 * and toString a readable form. Every field is written as text, and an unset one appears as null.
 */
package com.dallanex.v2.mesg.sms.x16;

import java.nio.charset.StandardCharsets;

/**
 * INNER_MT, a message to send one SMS. On the wire: a 16-byte header, the type "INNER_MT" and the
 * body's length as 8 decimal digits, then the body, one NAME=value line a field, in ASCII.
 * MsgFmt "0" means MsgCon is ASCII text, "15" Chinese text; either way MsgCon holds its bytes in
 * Base64.
 */
public class InnerX16_MTReq {
	public static final String TYPE = "INNER_MT";

	private String dt;
	private String tm;
	private String trace;
	private String mobile;
	private String msgFmt;
	private String msgCon;

	public void setDT(String dt) {
		this.dt = dt;
	}

	public void setTM(String tm) {
		this.tm = tm;
	}

	public void setTrace(String trace) {
		this.trace = trace;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setMsgFmt(String msgFmt) {
		this.msgFmt = msgFmt;
	}

	public void setMsgCon(String msgCon) {
		this.msgCon = msgCon;
	}

	private String body() {
		return "DT=" + dt + "\nTM=" + tm + "\nTrace=" + trace + "\nMobile=" + mobile + "\nMsgFmt=" + msgFmt
				+ "\nMsgCon=" + msgCon + "\n";
	}

	public byte[] getBytes() {
		// US-ASCII turns any non-ASCII character into a question mark, so MsgCon must already be
		// in Base64.
		byte[] body = body().getBytes(StandardCharsets.US_ASCII);
		// A 75-byte body gives the header INNER_MT00000075, which is 16 bytes for any body under
		// 100000000 bytes.
		byte[] head = String.format("%s%08d", TYPE, body.length).getBytes(StandardCharsets.US_ASCII);
		byte[] bs = new byte[head.length + body.length];
		System.arraycopy(head, 0, bs, 0, head.length);
		System.arraycopy(body, 0, bs, head.length, body.length);
		return bs;
	}

	public String toString() {
		// trim drops the last line break, so the list ends without a trailing comma.
		return TYPE + "[" + body().trim().replace('\n', ',') + "]";
	}
}

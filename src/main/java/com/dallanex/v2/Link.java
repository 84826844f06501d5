/*
 * Wraps one Socket. send writes a message's bytes and flushes them, and recv blocks until the
 * requested count has arrived. Call setTimeout before recv to bound the wait, and call close at
 * the end, which also closes the socket's streams.
 */
package com.dallanex.v2;

import com.dallanex.v2.mesg.sms.x16.InnerX16_MTReq;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * A TCP link to a gateway: messages go out whole, answers are read back by byte count.
 */
public class Link {
	private final Socket socket;
	private final DataInputStream in;

	public Link(String ip, int port) throws IOException {
		socket = new Socket(ip, port);
		in = new DataInputStream(socket.getInputStream());
	}

	public void send(InnerX16_MTReq mesg) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write(mesg.getBytes());
		out.flush();
	}

	/**
	 * How long a read waits before it throws SocketTimeoutException.
	 */
	public void setTimeout(int seconds) throws SocketException {
		// 0 seconds means wait forever, as with setSoTimeout itself.
		socket.setSoTimeout(seconds * 1000);
	}

	/**
	 * Exactly n bytes; EOFException if the gateway closes first.
	 */
	public byte[] recv(int n) throws IOException {
		byte[] bs = new byte[n];
		in.readFully(bs);
		return bs;
	}

	public int available() throws IOException {
		// Counts only bytes already buffered, so 0 does not mean the gateway has finished sending.
		return in.available();
	}

	public void close() throws IOException {
		socket.close();
	}
}

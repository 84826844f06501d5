package com.dallanex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.util.LinkedList;

/**
 * 可按照分隔符读入和写出 的外部文件
 *
 */
public class FieldableFile {
	private File file;
	private BufferedReader in = null;
	private PrintWriter out = null;
	
	private String newlineChar = null;
	
	private String delim = null;
	private int[] flengths = null;	
	
	public FieldableFile(String filename) {
		file = new File(filename);
	}
	
	public String getFilename() {
		return file.getName();
	}
	
	/**
	 * Only one stream may be open at a time; close() must run before reopening in either mode.
	 */
	private void open4Read() throws IOException {
		if ((in == null) && (out == null)) {
			in = new BufferedReader(new FileReader(file));
		}
		else {
			throw new IOException(file + "已经打开");
		}
	}

	private void open4Write() throws IOException {
		if ((out == null) && (in == null)) {
			out = new PrintWriter(new FileOutputStream(file));
		}
		else {
			throw new IOException(file + "已经打开");
		}
	}
	
	public void open(boolean write, String delim) throws IOException {
		if (delim == null) {
			throw new IOException("delim = null");
		}
		if (write) open4Write();
		else open4Read();
		this.delim = delim;
	}

	public void open(boolean write, int[] flengths) throws IOException {
		if (flengths == null) {
			throw new IOException("flengths = null");
		}
		if (write) open4Write();
		else open4Read();
		this.flengths = flengths;
	}
	
	/**
	 * Read-only variant; either argument may be null, and with both set each delimited piece is
	 * cut by widths.
	 */
	public void open(String delim, int[] flengths) throws IOException {
		if ((flengths == null) && (delim == null)) {
			throw new IOException("flengths = null = delim");
		}
		open4Read();
		this.delim = delim;
		this.flengths = flengths;
	}
	
	/**
	 * Clears delim and widths too, so the next open() starts without the previous layout.
	 */
	public void close() {
		if (in != null) {
			try {
				in.close();
			}
			catch (IOException io) {
			}
			in = null;
		}
		if (out != null) {
			out.close();
			out = null;
		}
		delim = null;
		flengths = null;
	}
	
	public String readLine() throws IOException {
		return in.readLine();
	}
	
	public String[] lineToFields(String line) {
		if (line == null) {
			return null;
		}
		if ((delim != null) && (flengths != null)) {
			return split(line, delim, flengths);
		}
		if (delim != null) {
			return split(line, delim);
		}
		if (flengths != null) {
			return split(line, flengths);
		}
		return null;
	}
	
	/**
	 * Returns null at end of file, since lineToFields passes null through.
	 */
	public String[] readFields() throws IOException {
		String line = readLine();
		return lineToFields(line);
	}
	
	public void setNewLineChar(String cr) {
		this.newlineChar = cr;
	}
	
	/**
	 * A set delim wins over widths; in fixed-width mode fields beyond flengths.length are dropped,
	 * and a negative width means ralign in -len columns.
	 */
	public void writeFields(String[] fields) throws IOException {
		if (fields == null) return;
		else if (fields.length == 0) return;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < fields.length; i++) {
			if (delim != null) {
				if (i > 0) sb.append(delim);
				sb.append(fields[i]);
			}
			else {
				if (i >= flengths.length) break;
				int len = flengths[i];
				if (len < 0) sb.append(Formatter.ralign(fields[i], -len));
				else sb.append(Formatter.lalign(fields[i], len));
			}
		}
		writeLine(sb.toString());
	}
	
	public void writeLine(String line) throws IOException {
		out.print(line);
		if (newlineChar != null) {
			out.print(newlineChar);
		}
		else out.println();
	}
	
	/**
	 * Requires write mode. The head is written to a ".heading" file, the old content is appended
	 * after it, and that file replaces the original.
	 */
	public void insertHead(String head) throws IOException {
		if (head == null) return;
		out.close();
		
		File tmp = new File(file.getAbsolutePath() + ".heading");
		// 新建临时文件的写入器
		FileOutputStream fos = new FileOutputStream(tmp);
		out = new PrintWriter(fos);
		// 将标题字段写入新文件
		writeLine(head);
		// The PrintWriter buffers, so without the flush the head bytes would not be in the file
		// and fcw.position() would be too small.
		out.flush();
		
		// 将原文件内容复制到标题之后
		FileInputStream fis = new FileInputStream(file);
		FileChannel fcr = fis.getChannel();
		FileChannel fcw = fos.getChannel();
		long src_size = fcr.size();
		long tf_size = fcw.transferFrom(fcr, fcw.position(), fcr.size());
		if (src_size != tf_size) {
			throw new IOException("src_size["+src_size+"]<>tf_size["+tf_size+"]");
		}
		
		// 关闭通道、流、释放句柄
		fcr.close();
		fcw.close();
		fis.close();
		fos.close();
		
		// renameTo can fail while the target exists on some platforms, so the original is removed
		// first.
		file.delete();
		if (!tmp.renameTo(file)) {
			throw new IOException("rename " + tmp.getAbsolutePath() + " to " + file.getAbsolutePath() + " fail.");
		}
		
		file = new File(file.getAbsolutePath());
		// Reopened in append mode so later writeLine calls land after the copied content.
		out = new PrintWriter(new FileOutputStream(file, true));
	}
	
	/**
	 * Widths count bytes in the platform encoding, not characters. A negative last width takes the
	 * rest of the line; a negative earlier width is made positive in the caller's array, so later
	 * lines see the positive value. A line shorter than the widths throws
	 * IndexOutOfBoundsException.
	 */
	private String[] split(String line, int[] flengths) {
		String[] strs = new String[flengths.length];
		byte[] bline = line.getBytes();
		int offset = 0;
		for (int i = 0; i < flengths.length; i++) {
			if (flengths[i] < 0) {
				if (flengths.length == i+1) {
					strs[i] = new String(bline, offset, bline.length-offset);
					return strs;
				}
				else flengths[i] = Math.abs(flengths[i]);
			}
			strs[i] = new String(bline, offset, flengths[i]);
			offset += flengths[i];
		}
		return strs;
	}
	
	/**
	 * Each delimited piece is cut by the next widths until a negative one takes the rest of that
	 * piece. "ab12|xyz" with {2,-1,-1} gives {"ab","12","xyz"}.
	 */
	private String[] split(String line, String delim, int[] flengths) {
		String[] strs = new String[flengths.length];
		String[] lines = split(line, delim);
		int idx = 0;
		for (int k = 0; k < lines.length; k++) {
			byte[] bline = lines[k].getBytes();
			int offset = 0;
			for (int i = idx; i < flengths.length; i++) {
				if (flengths[i] < 0) {
					strs[idx++] = new String(bline, offset, bline.length - offset);
					break;
				}
				strs[idx++] = new String(bline, offset, flengths[i]);
				offset += flengths[i];
			}
		}
		return strs;
	}
	
	/**
	 * Plain text match, not a regex, and empty fields are kept: "a||b|" with "|" gives
	 * {"a","","b",""}.
	 */
	public static String[] split(String line, String delim) {
		LinkedList<String> fs = new LinkedList<String>();
		int start=0, end=0;
		while(true){
			end = line.indexOf(delim, start);
			if (end < 0) {
				fs.addLast(line.substring(start));
				break;
			}
			fs.addLast(line.substring(start, end));
			start = end + delim.length();
		}
		return (String[])fs.toArray(new String[0]);
	}
}

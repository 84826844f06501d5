/*
 * Reads and writes line-based record files whose lines split into fields by a delimiter string, by
 * fixed byte widths, or by both. An open overload sets the splitting mode and opens either a
 * reader or a writer; a second open while one is active fails, and close clears both the streams
 * and the mode so the object can be opened again. readFields reads a line and passes it through
 * lineToFields to one of the split methods. writeFields joins fields with the delimiter, or aligns
 * them with Formatter to the widths, and emits them through writeLine. insertHead puts a header in
 * front of lines already written by rebuilding the file through a temporary copy.
 */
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
 * <ul>
 * <li>Title: FieldableFile</li>
 * <li>Description: 格式化的文件，支持变长和定长方式</li>
 * </ul>
 */
public class FieldableFile {
	private File file;

	private BufferedReader in = null;

	private PrintWriter out = null;

	/**
	 * Line terminator used by writeLine; null means println's platform line separator.
	 */
	private String newlineChar = null;

	private String delim = null;

	/**
	 * Field widths; a negative width right-aligns on write, and on read makes the last field take
	 * the rest of the line.
	 */
	private int[] flengths = null;

	public FieldableFile(String filename) {
		file = new File(filename);
	}

	/**
	 * <dl>
	 * <dt>返回值：文件名不含路径名的文件名
	 */
	public String getFilename() {
		return file.getName();
	}

	/**
	 * <dl>
	 * <dt>返回值：打开文件异常错误
	 */
	private void open4Read() throws IOException {
		if (in != null || out != null) {
			throw new IOException(file + "已经打开");
		}

		in = new BufferedReader(new FileReader(file));
	}

	/**
	 * <dl>
	 * <dt>返回值：写文件失败异常
	 */
	private void open4Write() throws IOException {
		if (out != null || in != null) {
			throw new IOException(file + "已经打开");
		}

		out = new PrintWriter(new FileOutputStream(file));
	}

	/**
	 * <dl>
	 * <dt>返回值：文件打开失败异常错误
	 */
	public void open(boolean write, String delim) throws IOException {
		if (delim == null) {
			throw new IOException("delim = null");
		}

		if (write) {
			open4Write();
		} else {
			open4Read();
		}

		this.delim = delim;
	}

	public void open(boolean write, int[] flengths) throws IOException {
		if (flengths == null) {
			throw new IOException("flengths = null");
		}

		if (write) {
			open4Write();
		} else {
			open4Read();
		}

		this.flengths = flengths;
	}

	/**
	 * Read-only mode: either argument may be null, but not both; with both set, each line is split
	 * by delim and then cut by widths.
	 */
	public void open(String delim, int[] flengths) throws IOException {
		if (flengths == null && delim == null) {
			throw new IOException("flengths = null = delim");
		}

		open4Read();
		this.delim = delim;
		this.flengths = flengths;
	}

	public void close() {
		if (in != null) {
			try {
				in.close();
			} catch (IOException eIgnore) {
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
	
	 /**
	  * <dl>
	 * <dt>返回值：读文件缓冲区中的一行
	 */
	public String readLine()throws IOException{
		// Requires the file to be open for reading; returns null at end of file.
		return in.readLine();
	}
	
	/**
	 * Returns null at end of input, and also when no mode is set. The delimiter-plus-widths mode
	 * is checked first.
	 */
	public String[] lineToFields(String line){
		if(line==null) return null;
		
		if (delim != null && flengths != null) {
			return split(line, delim, flengths);
		} else if (delim != null) {
			return split(line, delim);
		} else if (flengths != null) {
			return split(line, flengths);
		}
		
		return null;
	}
	

	public String[] readFields() throws IOException {
		String line = readLine();
		
		return lineToFields(line);
	}

	public void setNewLineChar(String cr) {
		this.newlineChar = cr;
	}

	/**
	 * Requires the file to be open for writing. The delimiter takes precedence over widths; in
	 * width mode, fields beyond the width array are dropped.
	 */
	public void writeFields(String[] fields) throws IOException {
		if (fields == null || fields.length == 0) {
			return;
		}

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < fields.length; i++) {
			if (delim != null) {
				if (i > 0) {
					sb.append(delim);
				}

				sb.append(fields[i]);
			} else {
				if (i >= flengths.length) {
					break;
				}

				int len = flengths[i];
				if (len < 0) {
					// negative length means right align
					sb.append(Formatter.ralign(fields[i], -len));
				} else {
					// positive length means left align
					sb.append(Formatter.lalign(fields[i], len));
				}
			}
		}

		writeLine(sb.toString());
	}

	/**
	 * <dl>
	 * <dt>返回值：写一行数据
	 */
	public void writeLine(String line) throws IOException {
		out.print(line);

		if (newlineChar != null) {
			out.print(newlineChar);
		} else {
			out.println();
		}
	}
	
	/**
	  * <dl>
	 * <dt>返回值：文件开始插入一行，这一行作为文件的第一行输出
	 */
	public void insertHead(String head)throws IOException{
		// Requires the file to be open for writing. Closing the writer first flushes the lines
		// written so far to disk, so the copy below includes them.
		if (head==null) return;
		
		out.close();
		
		//1、生成临时文件
		File tmp = new File(file.getAbsolutePath()+".heading");
		FileOutputStream fos = new FileOutputStream(tmp); //不要关流，写了东西要读
	
		//2、写文件头
		out = new PrintWriter(fos);
		writeLine(head);
		// Flushing puts the header bytes in the file before the channel copy, so fcw.position()
		// equals the header length and the old content lands right after it.
		out.flush();

		//3、拷贝以前的内容到临时文件
		// On failure the streams are closed and the temporary file removed; the file stays as it was.
		try (fos; FileInputStream fis = new FileInputStream(file)) {
			FileChannel fcr = fis.getChannel();
			FileChannel fcw = fos.getChannel();
			long src_size = fcr.size();
			long tf_size = fcw.transferFrom(fcr, fcw.position(), fcr.size());
			if (src_size != tf_size){
				throw new IOException("src_size["+src_size+"]<>tf_size["+tf_size+"]");
			}
		} catch (IOException e) {
			tmp.delete();
			throw e;
		}
        
       
        //4、临时文件改名为原文件名
        file.delete();
        if(!tmp.renameTo(file)){
			throw new IOException("rename "+tmp.getAbsolutePath()+" to "+file.getAbsolutePath()+" fail.");
        }
        // Reopening in append mode makes later writes follow the copied content rather than
        // replace it.
        file = new File(file.getAbsolutePath());
        out = new PrintWriter(new FileOutputStream(file,true));//在流后面追加
	}


	/**
	 * Produces "this head", "111,cdef,adsf", "222,cdef,adsf" and "this tail", in that order.
	 */
	public static void main(String[] args) throws Exception {
		FieldableFile ff = new FieldableFile("1258/1258.file");
		
		ff.open(true,",");
		ff.writeFields(new String[]{"111","cdef","adsf"});
		ff.writeFields(new String[]{"222","cdef","adsf"});
		ff.insertHead("this head");
		ff.writeLine("this tail");
		ff.close();
	
	}


	/*
	 * 定长记录拆分
	 */
	private String[] split(String line, int[] flengths) {
		String[] strs = new String[flengths.length];
		// Widths count bytes in the platform default encoding, not characters. A line shorter than
		// the widths makes the String constructor throw.
		byte[] bline = line.getBytes();
		int offset = 0;
		for (int i = 0; i < flengths.length; i++) {
			if (flengths[i] < 0) {
				if (flengths.length == i + 1) {
					strs[i] = new String(bline, offset, bline.length - offset);

					return strs;
				} else {
					// A negative width that is not last is used as its absolute value and is
					// written back into the caller's array, so later lines see it as positive.
					// With widths {3,-2,-1}, "abcdefgh" gives "abc", "de", "fgh", and flengths[1]
					// becomes 2.
					flengths[i] = -flengths[i];
				}
			}

			strs[i] = new String(bline, offset, flengths[i]);
			offset += flengths[i];
		}

		return strs;
	}

	/*
	 * 定长且不定数量的重复记录的拆分
	 *
	 */
	private String[] split(String line, String delim, int[] flengths) {
		// The width index carries across pieces, and a negative width ends the current piece. With
		// "|" and widths {2,-1,2,-1}, "ab12|cd34" gives "ab", "12", "cd", "34". Negative widths
		// here are not rewritten.
		String[] strs = new String[flengths.length];

		String[] lines = split(line, delim);

		int idx = 0;
		for (int k = 0; k < lines.length; k++) {
			byte[] bline = lines[k].getBytes();
			int offset = 0;
			for (int i = idx; i < flengths.length; i++) {
				if (flengths[i] < 0) {
					strs[idx++] = new String(bline, offset, bline.length
							- offset);
					break;
				}

				strs[idx++] = new String(bline, offset, flengths[i]);
				offset += flengths[i];
			}
		}

		return strs;
	}

	/**
	 * Empty fields are kept, including a trailing one: "a,,b," split on "," gives {"a","","b",""}.
	 */
	public static String[] split(String line, String delim) {
		LinkedList<String> fs = new LinkedList<String>();
		int start = 0;
		int end = 0;

		while (true) {
			end = line.indexOf(delim, start);
			if (end < 0) {
				// 最后一个delim之后的数据强制作为最后一个字段，即使为空串
				fs.addLast(line.substring(start));
				break;
			}

			// 两个delim之间的数据作为一个记录字段
			fs.addLast(line.substring(start, end));
			start = end + delim.length();
		}

		return fs.toArray(new String[fs.size()]);
	}
}

/*
 * Copies one file to another path by passing the source channel's bytes, from zero to its current
 * size, into the destination channel; an existing destination is truncated first.
 */
package com.dallanex.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileOper {
	
	/**
	 * 复制文件
	 * @param src 源文件路径
	 * @param dest 目标文件路径
	 */
	public static void copy(String src, String dest) throws IOException {
		// Both streams close when the block exits, which also closes the channels taken from them
		// below.
		try (FileInputStream fis = new FileInputStream(src);
				FileOutputStream fos = new FileOutputStream(dest)) {
			FileChannel fcr = fis.getChannel();
			FileChannel fcw = fos.getChannel();
			fcr.transferTo(0, fcr.size(), fcw);
		}
	}
}

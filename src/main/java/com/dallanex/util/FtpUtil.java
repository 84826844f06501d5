/*
 * Moves files to and from an FTP server with the Apache Commons Net FTPClient over a single
 * connection that opens on first use. Each transfer or cd calls login first, which connects only
 * when no client exists; quit logs out and clears the client, so the next call reconnects. get
 * splits a remote name at its last "/" or "\", changes into the directory part, and saves the file
 * under its bare name in the local prefix built by lcd. put reads the local file from that prefix
 * plus the whole given name, and stores it under its bare name in the current remote directory.
 * Both stream through a 1 KB buffer and end with completePendingCommand.
 */
package com.dallanex.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * <ul>
 * <li>Title: FtpUtil</li>
 * <li>Description: 解决了ftp目录和本地目录的存储不同步的问题，
 * 即ftp目录使用的为unix系统的"/"，而windows下为"\"
 * 同时，解决了上次下载文件时，要求先登录的问题</li>
 * </ul>
 */
public class FtpUtil {
	private String host = null;

	private int port = 21;

	private String user = "anonymous";

	private String password = "anonymous@anonymous.com";

	private String home = null;

	/**
	 * Local directory prefix; empty means the process's working directory. Each lcd appends one
	 * segment and a "/".
	 */
	private String ldir = "";

	private FTPClient ftpc = null;

	public FtpUtil(String host) {
		this.host = host;
	}

	public FtpUtil(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public FtpUtil(String host, String user, String password) {
		this.host = host;
		this.user = user;
		this.password = password;
	}

	public FtpUtil(String host, int port, String user, String password) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	/**
	 * The connection opens lazily on first use and is then reused. home records the server's
	 * starting directory. A failed connect or login leaves no client, so the next call tries again.
	 */
	private void login() throws IOException {
		if (ftpc == null) {
			FTPClient client = new FTPClient();
			client.setControlEncoding(Charset.defaultCharset().name());
			client.connect(host, port);
			if (!client.login(user, password)) {
				IOException e = new IOException(client.getReplyString());
				client.disconnect();
				throw e;
			}
			ftpc = client;
			ftpc.enterLocalPassiveMode();
			
			this.home = ftpc.printWorkingDirectory();
		}
	}

	private String[] splitFilename(String filename) {
		String[] file;
		// 用/处理带有路径的文件名
		if (filename.lastIndexOf("/") >= 0) {
			file = new String[2];
			// filename
			file[0] = filename.substring(filename.lastIndexOf("/") + 1);
			// path
			file[1] = filename.substring(0, filename.lastIndexOf("/"));
		} else if (filename.lastIndexOf("\\") >= 0) {
			file = new String[2];
			// filename
			file[0] = filename.substring(filename.lastIndexOf("\\") + 1);
			// path
			file[1] = filename.substring(0, filename.lastIndexOf("\\"));
		} else //只有文件名
		{
			file = new String[1];
			file[0] = filename;
		}

		return file;
	}

	/**
	 * The connection is reused, so the new directory stays in effect for later calls, and relative
	 * cds build on each other.
	 */
	public void cd(String dir) throws IOException {
		login();
		if (!ftpc.changeWorkingDirectory(dir)) {
			throw new IOException(ftpc.getReplyString());
		}
	}

	public void lcd(String dir) {
		// Relative: lcd("a") then lcd("b") gives the prefix "a/b/".
		ldir += dir + "/";
	}

	public void getb(String filename) throws IOException {
		get(filename, true);
	}

	public void geta(String filename) throws IOException {
		get(filename, false);
	}

	public void get(String filename, boolean bin) throws IOException {
		login();

		//用/处理带有路径的文件名
		String[] file = splitFilename(filename);
		if (file.length >1){
			// The remote working directory stays changed after this call returns.
			cd(file[1]);
		}
		

		// 设置传输模式
		if (bin) {
			ftpc.setFileType(FTP.BINARY_FILE_TYPE);
		} else {
			ftpc.setFileType(FTP.ASCII_FILE_TYPE);
		}

		InputStream is = ftpc.retrieveFileStream(file[0]);
		// A null stream means the server refused the transfer; its reply text becomes the message.
		if (is == null) {
			throw new IOException(ftpc.getReplyString());
		}
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(ldir + file[0]);

			byte[] bytes = new byte[1024];
			int c;
			while ((c = is.read(bytes)) != -1) {
				os.write(bytes, 0, c);
			}
		} finally {
			is.close();
			if (os != null) {
				os.close();
			}
			// Reads the server's final reply for the transfer, which the control connection needs
			// before it can take the next command.
			ftpc.completePendingCommand();
		}
	}

	public void putb(String filename) throws IOException {
		put(filename, true);
	}

	public void puta(String filename) throws IOException {
		put(filename, false);
	}

	public void put(String filename, boolean bin) throws IOException {
		login();

		// 用/处理带有路径的文件名
		String[] file = splitFilename(filename);

		// 设置传输模式
		if (bin) {
			ftpc.setFileType(FTP.BINARY_FILE_TYPE);
		} else {
			ftpc.setFileType(FTP.ASCII_FILE_TYPE);
		}
		
		// No cd is done here, so any directory part of the name only affects where the local file
		// is read from.
		OutputStream os = ftpc.storeFileStream(file[0]);
		if (os == null) {
			throw new IOException(ftpc.getReplyString());
		}
		FileInputStream is = null;
		try {
			is = new FileInputStream(ldir + filename);

			byte[] bytes = new byte[1024];
			int c;
			while ((c = is.read(bytes)) != -1) {
				os.write(bytes, 0, c);
			}
		} finally {
			if (is != null) {
				is.close();
			}
			os.close();
			ftpc.completePendingCommand();
		}
	}


	/**
	 * Logout and disconnect errors are ignored, so quit never throws.
	 */
	public void quit() {
		if (ftpc == null) {
			return;
		}
		try {
			ftpc.logout();
			ftpc.disconnect();
		} catch (IOException eIgnore) {
		}
		// The next call connects again.
		ftpc = null;
	}

	public static void main(String[] args) throws IOException {
		FtpUtil fu = new FtpUtil("localhost", "ftpuser", "<password>");
		fu.cd("share");
		// With an empty local prefix, this reads the local path as given and stores the file under
		// its bare name in "share".
		fu.puta("C://易冲上传临时文件.txt");
	}

}

package com.dallanex.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import sun.net.TelnetInputStream;
import sun.net.TelnetOutputStream;
import sun.net.ftp.FtpClient;

/**
 * ftp工具，支持文本（ascii）和二进制模式操作
 */
@SuppressWarnings("deprecation")
public class FtpUtil {
	/**
	 * Port 21 and the anonymous account apply when a constructor does not set them.
	 */
	private String host = null;
	private int port = 21;
	private String user = "anonymous";
	private String password = "anonymous@anonymous.com";
	private String home = null;
	
	private String ldir = "";
	
	private FtpClient ftpc = null;
	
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
	 * Connects and logs in lazily on first use; later calls reuse the same session.
	 */
	private void login() throws IOException {
		if (ftpc == null) {
			ftpc = new FtpClient();
			ftpc.openServer(host, port);
			ftpc.login(user, password);
			home = ftpc.pwd();
		}
	}
	
	/**
	 * Returns {name} or {name, directory}, name first; "/" is checked before "\\", so "/a.txt"
	 * gives {"a.txt", ""}.
	 */
	private String[] splitFilename(String filename) {
		String[] file;
		if (filename.lastIndexOf("/") >= 0) {
			file = new String[2];
			file[0] = filename.substring(filename.lastIndexOf("/")+1);
			file[1] = filename.substring(0, filename.lastIndexOf("/"));
		}
		else if (filename.lastIndexOf("\\") >= 0) {
			file = new String[2];
			file[0] = filename.substring(filename.lastIndexOf("\\")+1);
			file[1] = filename.substring(0, filename.lastIndexOf("\\"));
		}
		else {
			file = new String[1];
			file[0] = filename;
		}
		return file;
	}
	
	public void cd(String dir) throws IOException {
		login();
		ftpc.cd(dir);
	}
	
	/**
	 * Cumulative local prefix: lcd("a") then lcd("b") gives "a/b/".
	 */
	public void lcd(String dir) {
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
		String[] file = splitFilename(filename);
		// The remote cd persists in the session, so later transfers start from that directory.
		if (file.length > 1) ftpc.cd(file[1]);
		
		if (bin) ftpc.binary();
		else ftpc.ascii();
		
		TelnetInputStream is = ftpc.get(file[0]);
		FileOutputStream os = new FileOutputStream(ldir + file[0]);
		byte[] bytes = new byte[1024];
		int c;
		while ((c = is.read(bytes)) != -1) {
			os.write(bytes, 0, c);
		}
		is.close();
		os.close();
	}
	
	public void putb(String filename) throws IOException {
		put(filename, true);
	}
	
	public void puta(String filename) throws IOException {
		put(filename, false);
	}
	
	/**
	 * Uploads to the current remote directory under the base name, but reads the local file as
	 * ldir plus the full filename.
	 */
	public void put(String filename, boolean bin) throws IOException {
		login();
		String[] file = splitFilename(filename);

		if (bin) ftpc.binary();
		else ftpc.ascii();
		
		TelnetOutputStream os = ftpc.put(file[0]);
		FileInputStream is = new FileInputStream(ldir + filename);
		byte[] bytes = new byte[1024];
		int c;
		while ((c = is.read(bytes)) != -1) {
			os.write(bytes, 0, c);
		}
		is.close();
		os.close();
	}
	
	public void quit() {
		try {
			ftpc.closeServer();
		}
		catch (IOException io) {
			// ignore the exception on close
		}
	}
}

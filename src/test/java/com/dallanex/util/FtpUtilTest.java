package com.dallanex.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FtpUtilTest {
	private FtpServer server;
	private int port;
	private Path home;

	@Before
	public void startServer() throws Exception {
		Path work = Files.createTempDirectory(new File("").getAbsoluteFile().toPath(), "ftp");
		home = Files.createDirectories(work.resolve("home"));
		// The remote "up" directory must exist before cd("up") can enter it.
		Files.createDirectories(home.resolve("up"));
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system choose; the real port is read back after start.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("ftpuser");
		user.setPassword("secret");
		user.setHomeDirectory(home.toString());
		user.setAuthorities(Arrays.asList(new WritePermission()));
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
		// The listener is bound only once the server starts, so the port read here is the bound
		// one, not 0.
		port = ((DefaultFtpServer) server).getListener("default").getPort();
		// createDirectories does nothing on existing directories, so leftovers from earlier runs
		// do no harm.
		Files.createDirectories(Paths.get("ftp-out/sub"));
		Files.createDirectories(Paths.get("ftp-in"));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test(timeout = 60000)
	public void putThenGetInBinaryAndAsciiKeepsTheBytes() throws Exception {
		// Seeded random bytes include CR and LF values that a text-mode transfer could rewrite, so
		// only a true binary transfer keeps them.
		byte[] bin = new byte[100000];
		new java.util.Random(3).nextBytes(bin);
		Files.write(Paths.get("ftp-out/sub/data.bin"), bin);
		// Only "\n" line ends and a non-ASCII name and text, so an ASCII transfer must bring back
		// the same UTF-8 bytes.
		byte[] text = "line one\nline 二\n".getBytes(StandardCharsets.UTF_8);
		Files.write(Paths.get("ftp-out/易冲笔记.txt"), text);

		FtpUtil put = new FtpUtil("127.0.0.1", port, "ftpuser", "secret");
		put.lcd("ftp-out");
		put.cd("up");
		try {
			put.putb("absent.bin");
			fail("a missing local file was put");
		} catch (FileNotFoundException e) {
			// the upload is closed, so the next one goes through
		}
		// The remote file gets only the last path part, so it lands at up/data.bin, as the
		// assertion below reads it.
		put.putb("sub/data.bin");
		put.puta("易冲笔记.txt");
		put.quit();
		assertArrayEquals(bin, Files.readAllBytes(home.resolve("up/data.bin")));
		assertArrayEquals(text, Files.readAllBytes(home.resolve("up/易冲笔记.txt")));

		FtpUtil get = new FtpUtil("127.0.0.1", port, "ftpuser", "secret");
		get.lcd("ftp-in");
		get.getb("up/data.bin");
		get.geta("易冲笔记.txt");
		assertArrayEquals(bin, Files.readAllBytes(Paths.get("ftp-in/data.bin")));
		assertArrayEquals(text, Files.readAllBytes(Paths.get("ftp-in/易冲笔记.txt")));
		try {
			get.getb("missing.bin");
			fail("a missing file was got");
		} catch (IOException e) {
			// 550 is the FTP reply for a file that is not available; the exception message starts
			// with the server's reply code.
			assertTrue(e.getMessage().startsWith("550"));
		}
		get.quit();
	}
}

/*
 * Shares one server process for the whole class, with user demo whose home holds a.txt (12 bytes,
 * LF endings) and sub, which holds a 15-byte .message, b.bin and the empty directory inner. Each
 * test logs in afresh, but files made by upload and manageFiles stay on disk, and JUnit 4 runs
 * tests in no fixed order. So list checks the home against the ~demo listing rather than against a
 * fixed set of names.
 */
package com.fenratro.ftpserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Arrays;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 2 and 6 to 12 through one server started as FTPServer.main starts it,
 * with the home-only user demo, home /demo under the prefix root.
 */
public class FileCommandsTest {
	static ServerProcess server;

	@BeforeClass
	public static void start() throws Exception {
		server = new ServerProcess(ServerProcess.FILE_CONF, "demo;secret;true;/demo;root\n");
		// The 12 bytes give the SIZE result, restart offset 6 and the 14-byte ASCII form checked
		// in download.
		server.write("root/demo/a.txt", "hello\nworld\n");
		server.write("root/demo/sub/.message", "Welcome to sub\n");
		server.write("root/demo/sub/b.bin", "b");
		// inner is the only directory entry in sub, the third in sorted order.
		new File(server.dir, "root/demo/sub/inner").mkdir();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void logIn() throws Exception {
		FTPClient client = server.connect();
		// Commands before login get 530.
		assertEquals(530, client.sendCommand("PWD"));
		assertFalse(client.login("demo", "wrong"));
		assertEquals(530, client.getReplyCode());
		assertTrue(client.login("demo", "secret"));
		// Adds a user after start-up, so late can log in only if user.conf is read again at login.
		try (FileWriter users = new FileWriter(new File(server.dir, "conf/user.conf"), true)) {
			users.write("late;pw;true;/demo;root\n");
		}
		assertTrue(server.login("late", "pw").logout());
		assertTrue(server.read("FTPServer.log").contains("PASS ****"));
		assertFalse(server.read("FTPServer.log").contains("PASS secret"));
	}

	@Test
	public void moveAround() throws Exception {
		FTPClient client = server.login("demo", "secret");
		assertEquals("/demo", client.printWorkingDirectory());
		assertTrue(client.changeWorkingDirectory("sub"));
		assertTrue(client.getReplyString().startsWith("250-Welcome to sub\r\n250 "));
		assertEquals("/demo/sub", client.printWorkingDirectory());
		assertTrue(client.changeToParentDirectory());
		assertEquals("/demo", client.printWorkingDirectory());
		assertFalse(client.changeWorkingDirectory("/"));
		assertEquals(550, client.getReplyCode());
		assertFalse(client.changeWorkingDirectory("missing"));

		// The same password with a leading '-' gives a session that is sent no .message text.
		client = server.login("demo", "-secret");
		assertTrue(client.changeWorkingDirectory("sub"));
		assertFalse(client.getReplyString().contains("Welcome"));
	}

	@Test
	public void list() throws Exception {
		FTPClient client = server.login("demo", "secret");
		FTPFile[] files = client.listFiles("sub");
		assertEquals(3, files.length);
		assertEquals(".message", files[0].getName());
		assertEquals(15, files[0].getSize());
		assertTrue(files[0].isFile());
		assertEquals("b.bin", files[1].getName());
		assertEquals("inner", files[2].getName());
		assertTrue(files[2].isDirectory());
		// A brace glob selects a.txt and sub from the home.
		assertArrayEquals(new String[] { "a.txt", "sub" }, client.listNames("{a,s}*"));
		String[] home = client.listNames();
		assertTrue(Arrays.asList(home).contains("sub"));
		FTPFile[] tilde = client.listFiles("~demo");
		assertEquals(home.length, tilde.length);
		assertEquals(home[0], tilde[0].getName());
	}

	@Test
	public void download() throws Exception {
		FTPClient client = server.login("demo", "secret");
		client.setFileType(FTP.BINARY_FILE_TYPE);
		assertEquals("hello\nworld\n", retrieve(client, "a.txt"));
		// the client stays binary, so it hands on the bytes of an ASCII transfer as sent
		assertEquals(200, client.sendCommand("TYPE A"));
		assertEquals("hello\r\nworld\r\n", retrieve(client, "a.txt"));
		assertEquals(200, client.sendCommand("TYPE I"));
		// REST 6 skips "hello\n", six bytes.
		client.setRestartOffset(6);
		assertEquals("world\n", retrieve(client, "a.txt"));
		assertEquals("12", client.getSize("a.txt"));
		// Compared in whole seconds, since MDTM has second resolution.
		assertEquals(new File(server.dir, "root/demo/a.txt").lastModified() / 1000,
				client.mdtmCalendar("a.txt").getTimeInMillis() / 1000);
		assertFalse(client.retrieveFile("sub", new ByteArrayOutputStream()));
		assertEquals(550, client.getReplyCode());
	}

	@Test
	public void upload() throws Exception {
		FTPClient client = server.login("demo", "secret");
		client.setFileType(FTP.BINARY_FILE_TYPE);
		assertTrue(store(client, "up.bin", "abcdef"));
		assertEquals("abcdef", server.read("root/demo/up.bin"));
		client.setRestartOffset(3);
		// The restart at 3 truncates "def" before writing "XY".
		assertTrue(store(client, "up.bin", "XY"));
		assertEquals("abcXY", server.read("root/demo/up.bin"));
		// A binary append keeps the CR LF bytes as sent.
		assertTrue(client.appendFile("up.bin", new ByteArrayInputStream("\r\n".getBytes())));
		assertEquals("abcXY\r\n", server.read("root/demo/up.bin"));
		assertEquals(200, client.sendCommand("TYPE A"));
		// The ASCII store drops each CR before LF, turning 8 bytes into 6.
		assertTrue(store(client, "up.txt", "l1\r\nl2\r\n"));
		assertEquals("l1\nl2\n", server.read("root/demo/up.txt"));
		assertFalse(store(client, "sub", "x"));
		assertEquals(550, client.getReplyCode());
	}

	@Test
	public void manageFiles() throws Exception {
		FTPClient client = server.login("demo", "secret");
		File demo = new File(server.dir, "root/demo");
		assertTrue(client.makeDirectory("made"));
		assertTrue(new File(demo, "made").isDirectory());
		assertFalse(client.makeDirectory("made"));
		assertEquals(550, client.getReplyCode());
		// RNTO without a preceding RNFR gets 503.
		assertEquals(503, client.sendCommand("RNTO moved"));
		assertTrue(client.rename("made", "moved"));
		assertTrue(new File(demo, "moved").isDirectory());
		assertFalse(client.rename("moved", "a.txt"));
		assertEquals(550, client.getReplyCode());
		// A target outside the home is refused.
		assertFalse(client.rename("a.txt", "/outside.txt"));
		assertEquals(550, client.getReplyCode());
		assertTrue(store(client, "moved/f.txt", "f"));
		// A directory that still holds f.txt cannot be removed.
		assertFalse(client.removeDirectory("moved"));
		assertEquals(550, client.getReplyCode());
		assertTrue(new File(demo, "moved").isDirectory());
		assertTrue(client.deleteFile("moved/f.txt"));
		assertFalse(new File(demo, "moved/f.txt").exists());
		assertTrue(client.removeDirectory("moved"));
		assertFalse(new File(demo, "moved").exists());
	}

	@Test
	public void dataConnections() throws Exception {
		FTPClient client = server.login("demo", "secret");
		client.setFileType(FTP.BINARY_FILE_TYPE);
		assertEquals("hello\nworld\n", retrieve(client, "a.txt"));
		client.enterLocalPassiveMode();
		assertEquals(227, client.sendCommand("PASV"));
		// a second PASV replaces the first; the port closes once the transfer has its connection
		assertEquals("hello\nworld\n", retrieve(client, "a.txt"));
		// Once the transfer has taken it, the passive port accepts no more connections.
		assertThrows(ConnectException.class, () -> new Socket("localhost", client.getPassivePort()));
		// sendCommand issues no new PASV, so this RETR has no data connection and gets 550.
		assertEquals(550, client.sendCommand("RETR a.txt"));
		assertEquals(501, client.sendCommand("PORT 127,0,0,2,4,1"));

		// PASV names the address that the client reached
		FTPClient other = new FTPClient();
		other.connect("127.0.0.2", server.port);
		assertTrue(other.login("demo", "secret"));
		assertEquals(227, other.sendCommand("PASV"));
		assertTrue(other.getReplyString(), other.getReplyString().contains("(127,0,0,2,"));
	}

	@Test
	public void helpAndInformation() throws Exception {
		FTPClient client = server.connect();
		assertEquals(214, client.sendCommand("HELP"));
		assertTrue(client.getReplyString().contains("RETR"));
		assertEquals(214, client.sendCommand("HELP QUIT"));
		assertEquals(502, client.sendCommand("HELP NOTHING"));
		assertTrue(client.login("demo", "secret"));
		assertEquals(214, client.sendCommand("SITE HELP"));
		assertTrue(client.getReplyString().contains("MIME"));
		assertEquals(214, client.sendCommand("SITE HELP MIME"));
		assertEquals(213, client.sendCommand("SITE MIME a.txt"));
		assertEquals("213 text/plain.", client.getReplyString().trim());
		assertEquals(215, client.sendCommand("SYST"));
		assertEquals(200, client.sendCommand("NOOP"));
		assertEquals(500, client.sendCommand("FOO"));
		assertEquals(221, client.sendCommand("QUIT"));
	}

	/**
	 * ISO-8859-1 maps each byte to one char, so CRs and other bytes survive exactly.
	 */
	static String retrieve(FTPClient client, String name) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(client.getReplyString(), client.retrieveFile(name, out));
		return out.toString("ISO-8859-1");
	}

	static boolean store(FTPClient client, String name, String text) throws Exception {
		return client.storeFile(name, new ByteArrayInputStream(text.getBytes("ISO-8859-1")));
	}
}

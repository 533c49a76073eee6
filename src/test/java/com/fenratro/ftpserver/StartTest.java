/*
 * Checks start-up through the server process. A normal config answers 220, reports the loaded user
 * count and the version in the output, and writes "is running..." to FTPServer.log. A port that is
 * not a number makes the process exit with code 2. With no ftpserver.conf on the classpath, the
 * server reports that it is not running.
 */
package com.fenratro.ftpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.Test;

/**
 * Job 1: the server starts from ftpserver.conf and user.conf on the classpath.
 */
public class StartTest {
	@Test
	public void startsLogsAndAnswers220() throws Exception {
		ServerProcess server = new ServerProcess(ServerProcess.FILE_CONF, "demo;secret;true;/demo;root\n");
		try {
			FTPClient client = server.connect();
			assertEquals(220, client.getReplyCode());
			client.disconnect();
			// The count is 1 because user.conf holds the single line for demo.
			assertTrue(server.waitFor("1 users data load from file succeed.").contains("Version 2.0.2"));
			assertTrue(server.read("FTPServer.log").contains("is running..."));
		} finally {
			server.stop();
		}
	}

	@Test
	public void portThatIsNotANumberExitsWith2() throws Exception {
		ServerProcess server = new ServerProcess(ServerProcess.FILE_CONF, "", "abc");
		assertTrue(server.process.waitFor(30, TimeUnit.SECONDS));
		assertEquals(2, server.process.exitValue());
		server.waitFor("abc: not a number");
	}

	@Test
	public void configThatFailsToLoadIsNotRunning() throws Exception {
		ServerProcess server = new ServerProcess(null, "");
		assertTrue(server.process.waitFor(30, TimeUnit.SECONDS));
		server.waitFor("is not running.");
	}
}

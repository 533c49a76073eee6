/*
 * Runs a server process with anonymous login on, and checks that an anonymous session sees only
 * the ftp folder, can read from it, and gets 550 when it tries to go above it. With the base
 * config, anonymous login gets 530.
 */
package com.fenratro.ftpserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.Test;

/**
 * Job 3: anonymous login to the folder ftp/, with users refreshed at each login.
 */
public class AnonymousTest {
	@Test
	public void anonymousIsKeptInsideFtp() throws Exception {
		// This relies on FILE_CONF holding exactly "allowAnonymous|false". Otherwise replace
		// changes nothing and the login fails with 530.
		ServerProcess server = new ServerProcess(ServerProcess.FILE_CONF.replace("allowAnonymous|false",
				"allowAnonymous|true"), "demo;secret;true;/demo;root\n");
		try {
			server.write("ftp/pub/hello.txt", "hi");
			FTPClient client = server.login("anonymous", "guest@example.org");
			assertArrayEquals(new String[] { "pub" }, client.listNames());
			assertEquals("hi", FileCommandsTest.retrieve(client, "pub/hello.txt"));
			assertFalse(client.changeWorkingDirectory(".."));
			assertEquals(550, client.getReplyCode());
		} finally {
			server.stop();
		}
	}

	@Test
	public void anonymousIsRefusedWhenNotAllowed() throws Exception {
		ServerProcess server = new ServerProcess(ServerProcess.FILE_CONF, "demo;secret;true;/demo;root\n");
		try {
			FTPClient client = server.connect();
			assertFalse(client.login("anonymous", "guest@example.org"));
			assertEquals(530, client.getReplyCode());
		} finally {
			server.stop();
		}
	}
}

/*
 * Runs FTPServer inside the test JVM. The first test uses the user-management calls and registers
 * an FTPListener. It then drives a short client session and checks that the listener heard each
 * command, in order, with null at the end. The second test holds a port, starts the server on it
 * and checks how often a failed bind is reported.
 */
package com.fenratro.ftpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.Test;

/**
 * Job 13: a program runs the server in its own process and hears its events.
 */
public class EmbeddingTest {
	@Test
	public void listenerHearsASession() throws Exception {
		FTPConfig.immediatelyRefresh = false;
		// Binding port 0 and closing it yields a port that is free at that moment.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		FTPServer server = new FTPServer(port);
		server.addUser("gone", "pw", "/");
		server.removeUser("gone");
		server.addUser(new FTPUser("emb", "pw", "/", true));
		server.setUserStrings(server.getUserStrings());
		// The removed user must not come back after the round trip through the user strings.
		assertEquals(Arrays.asList("emb;pw;true;/;"), Arrays.asList(server.getUserStrings()));
		final LinkedBlockingQueue<List<String>> events = new LinkedBlockingQueue<List<String>>();
		server.addFTPListener(new FTPListener() {
			public void stateChanged(FTPEvent e) {
				events.add(Arrays.asList(e.getCommand()));
			}
		});
		server.start();
		assertTrue(server.makeURLStub("emb").matches("ftp://emb@.*:" + port));
		assertTrue(server.getServerName().endsWith(":" + port));

		FTPClient client = new FTPClient();
		client.connect("localhost", port);
		assertTrue(client.login("emb", "pw"));
		client.noop();
		client.logout();
		List<String> heard = new ArrayList<String>();
		// Gathers the first command of each event until a null one arrives. A poll that waits 10 s
		// returns null, and the .get then throws, failing the test rather than hanging it.
		while (heard.isEmpty() || heard.get(heard.size() - 1) != null)
			heard.add(events.poll(10, TimeUnit.SECONDS).get(0));
		assertEquals(Arrays.asList("", "USER emb", "PASS pw", "NOOP", "QUIT", null), heard);
	}

	@Test
	public void portInUseIsTriedOnceASecond() throws Exception {
		ServerSocket taken = new ServerSocket(0);
		FTPServer server = new FTPServer();
		server.setPort(taken.getLocalPort());
		PrintStream err = System.err;
		ByteArrayOutputStream traces = new ByteArrayOutputStream();
		System.setErr(new PrintStream(traces, true));
		try {
			server.start();
			Thread.sleep(1500);
		} finally {
			System.setErr(err);
			taken.close();
		}
		// The -1 limit keeps trailing empty pieces, so pieces minus one counts every occurrence.
		// Two or fewer in 1.5 s means at most one bind attempt per second.
		assertTrue(traces.toString().split("BindException", -1).length - 1 <= 2);
	}
}

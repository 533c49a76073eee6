/*
 * Starts the server as a separate JVM through FTPServer's main, in a new temp folder under target.
 * That folder's conf directory comes first on the classpath, so the ftpserver.conf and user.conf
 * written there are found. Output and errors go to out.log. Tests write and read files relative to
 * dir, connect only after waitFor sees "is running...", and call stop to destroy the process.
 */
package com.fenratro.ftpserver;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.apache.commons.net.ftp.FTPClient;

/**
 * Runs FTPServer.main in a process of its own, in a working folder of its own,
 * with a config folder holding the given ftpserver.conf (none when null) and
 * user.conf first on the classpath.
 */
class ServerProcess {
	/**
	 * The base config reads users from the file, with no database and no anonymous login. Tests
	 * change it by string replacement.
	 */
	static final String FILE_CONF = "ftpRoot|root\nallowAnonymous|false\nimmediatelyRefresh|true\n"
			+ "useDB_MYSQL|false\nuseDB_ORACLE|false\n";
	final File dir;
	final int port;
	final Process process;

	ServerProcess(String conf, String users, String... args) throws Exception {
		dir = Files.createTempDirectory(Paths.get("target").toAbsolutePath(), "server").toFile();
		String classPath = System.getProperty("java.class.path");
		if (conf != null)
			write("conf/ftpserver.conf", conf);
		else { // no ftpserver.conf anywhere: the classes without their resources
			// Puts a folder with a symbolic link to the compiled com packages in place of
			// target/classes, so the resources kept there, ftpserver.conf among them, are missing.
			// The file system must support symbolic links.
			new File(dir, "classes").mkdir();
			Files.createSymbolicLink(new File(dir, "classes/com").toPath(), Paths.get("target/classes/com").toAbsolutePath());
			classPath = classPath.replace(new File("target/classes").getAbsolutePath(), new File(dir, "classes").getPath());
		}
		write("conf/user.conf", users);
		// The port is free when chosen but is not held until the server binds it.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		String[] command = { System.getProperty("java.home") + "/bin/java", "-cp",
				new File(dir, "conf") + File.pathSeparator + classPath,
				FTPServer.class.getName(), args.length > 0 ? args[0] : String.valueOf(port) };
		process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "out.log")).start();
	}

	/**
	 * Waits until the output holds the text.
	 */
	String waitFor(String text) throws Exception {
		// 300 tries 100 ms apart allow about 30 s.
		for (int i = 0; i < 300; i++) {
			String out = read("out.log");
			if (out.contains(text))
				return out;
			Thread.sleep(100);
		}
		throw new AssertionError("no '" + text + "' in:\n" + read("out.log"));
	}

	File write(String name, String text) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		// ISO-8859-1 writes one byte per char.
		Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
		return f;
	}

	String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), "ISO-8859-1");
	}

	FTPClient connect() throws Exception {
		waitFor("is running...");
		FTPClient client = new FTPClient();
		// Ten-second timeouts make a stuck server fail a test rather than hang it.
		client.setDefaultTimeout(10000);
		client.setDataTimeout(java.time.Duration.ofSeconds(10));
		client.connect("localhost", port);
		return client;
	}

	FTPClient login(String user, String password) throws Exception {
		FTPClient client = connect();
		assertTrue(client.getReplyString(), client.login(user, password));
		return client;
	}

	void stop() throws InterruptedException {
		// Waits at most 10 s; the temp folder is left in place.
		process.destroy();
		process.waitFor(10, TimeUnit.SECONDS);
	}
}

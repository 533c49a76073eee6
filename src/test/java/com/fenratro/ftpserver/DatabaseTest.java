package com.fenratro.ftpserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.Test;

/**
 * Jobs 4 and 5: users are the rows of table ftpusers, which build.sh makes in
 * MariaDB and in PostgreSQL (behind the Oracle stand-in).
 */
public class DatabaseTest {
	static final String DB_CONF = "ftpRoot|root\nallowAnonymous|false\nimmediatelyRefresh|true\n"
			+ "strSql|select name, password from ftpusers\nuseDBHost|localhost\nuseDBPort|5432\n"
			+ "useDBName|ftpserver\nuseDBUser|ftpserver\nuseDBPassword|ftpserver\n";

	@Test
	public void usersFromMySQL() throws Exception {
		logInAsRow(DB_CONF + "useDB_MYSQL|true\nuseDB_ORACLE|false\n");
	}

	@Test
	public void usersFromOracle() throws Exception {
		logInAsRow(DB_CONF + "useDB_MYSQL|false\nuseDB_ORACLE|true\n");
	}

	private void logInAsRow(String conf) throws Exception {
		ServerProcess server = new ServerProcess(conf, "");
		try {
			server.write("root/dbuser/file.txt", "x");
			FTPClient client = server.connect();
			assertFalse(client.login("dbuser", "wrong"));
			assertEquals(530, client.getReplyCode());
			client = server.login("dbuser", "dbpass");
			assertArrayEquals(new String[] { "file.txt" }, client.listNames());
			assertFalse(client.changeWorkingDirectory("/"));
		} finally {
			server.stop();
		}
	}
}

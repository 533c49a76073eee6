/*
 * Runs a server whose users come from the ftpusers table, with user.conf left empty, once through
 * the MySQL setting and once through the Oracle one. logInAsRow checks that a wrong password gets
 * 530, that the row's user lands in the home holding root/dbuser/file.txt, and that / is refused.
 * On the MySQL route it then checks that the server leaves no extra database connection open.
 */
package com.fenratro.ftpserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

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
		logInAsRow(DB_CONF + "useDB_MYSQL|true\nuseDB_ORACLE|false\n", "jdbc:mysql://localhost/ftpserver");
	}

	@Test
	public void usersFromOracle() throws Exception {
		// A null url skips the connection count, whose query reads MySQL's
		// information_schema.processlist.
		logInAsRow(DB_CONF + "useDB_MYSQL|false\nuseDB_ORACLE|true\n", null);
	}

	private void logInAsRow(String conf, String url) throws Exception {
		ServerProcess server = new ServerProcess(conf, "");
		try {
			server.write("root/dbuser/file.txt", "x");
			FTPClient client = server.connect();
			assertFalse(client.login("dbuser", "wrong"));
			assertEquals(530, client.getReplyCode());
			client = server.login("dbuser", "dbpass");
			assertArrayEquals(new String[] { "file.txt" }, client.listNames());
			assertFalse(client.changeWorkingDirectory("/"));
			if (url != null) // each of the three loads closed its connection: only this one is open
				try (Connection db = DriverManager.getConnection(url, "ftpserver", "ftpserver")) {
					ResultSet open;
					int tries = 0;
					do {
						Thread.sleep(100);
						open = db.createStatement().executeQuery(
								"select count(*) from information_schema.processlist where user = 'ftpserver'");
						open.next();
					} while (open.getInt(1) > 1 && ++tries < 50);
					assertEquals(1, open.getInt(1));
				}
		} finally {
			server.stop();
		}
	}
}

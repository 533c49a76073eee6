/*
 * Stand-in for Oracle's JDBC driver and server: no Oracle server can be had
 * here. It takes the URL jdbc:oracle:thin:@host:port:name that FTPConfig
 * builds and hands the connection to PostgreSQL at
 * jdbc:postgresql://host:port/name.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {
	private static final String PREFIX = "jdbc:oracle:thin:@";

	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		// Only the host:port:name form works here. The real Oracle thin driver also takes forms
		// such as //host:port/service, which throw in this stub.
		String[] parts = url.substring(PREFIX.length()).split(":");
		if (parts.length != 3)
			throw new SQLException("Expected " + PREFIX + "host:port:name, not " + url);
		return new org.postgresql.Driver().connect("jdbc:postgresql://" + parts[0] + ":" + parts[1] + "/" + parts[2], info);
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}

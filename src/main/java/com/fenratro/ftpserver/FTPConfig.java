/*
 * Loads the server settings and user list from class-path resources, keeping most values in static
 * fields that other classes read directly. init() parses "key|value" lines into configMap and
 * copies fields out of it. It then loads users either from a resource file, one raw line per user,
 * or from a MySQL or Oracle query built from those fields. Any load failure clears configSuccess
 * and is logged.
 */
package com.fenratro.ftpserver;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class FTPConfig {
	public static final String nameOfFTPServer = "FenraTro-FTPServer";
	public static final String version = "2.0.2";
	public static final String allNameOfFTPServer = nameOfFTPServer + " v" + version;
	public static final String userFilePackagePath = "user.conf";
	public static final String congfigFilePackagePath = "ftpserver.conf";
	public static boolean allowAnonymous = false;
	/**
	 * Only ever cleared, never reset, so a failed later reload also leaves it false. Startup only
	 * starts the server while it is true.
	 */
	public static boolean configSuccess = true; // 程序启动时是否加载配置文件成功
	/**
	 * Stays true unless the config holds exactly immediatelyRefresh|false. While it is true, each
	 * login reloads the user list.
	 */
	public static boolean immediatelyRefresh = true; // 是否对用户数据进行即时刷新
	public static FileOutputStream LOG_FILE = null; // 记录运行日志
	public static String softInfo = "\n*******************************************************************************\n"
			+ "* FenraTro-FTPServer Version 2.0.2                                         *\n"
			+ "* Built on java                                                               *\n"
			+ "* Copyright (c) 2001-2003 Example Dev (http://www.ftp.example)                *\n"
			+ "*******************************************************************************\n";

	private static boolean useDB_MYSQL = false;
	private static boolean useDB_ORACLE = false;
	/**
	 * Raw user lines that the server's setUserStrings later splits on tabs or semicolons.
	 */
	private String[] userList;
	private static Map<String, String> configMap;
	private static String ftpRoot = "";
	private static String strSql = "";
	private static String useDBHost = "";
	private static String useDBPort = "";
	private static String useDBName = "";
	private static String useDBUser = "";
	private static String useDBPassword = "";

	public FTPConfig() {
	}

	public String[] getUserList() {
		return this.userList;
	}

	public void setUserList(String[] userList) {
		this.userList = userList;
	}

	/**
	 * Reloads on every call. If the load fails, whatever userList held before comes back, which is
	 * null on a fresh instance.
	 */
	public String[] getRefreshUserList() {
		initUserData();
		return getUserList();
	}

	/**
	 * Order matters: the config pass sets the database flags and connection fields that the user
	 * pass reads.
	 */
	public void init() {
		// 加载配置文件数据
		initConfigData();
		// 加载用户数据
		this.initUserData();
	}

	private void initUserData() {
		try {

			// Both flags are static and only ever set to true, so once the config names a
			// database, every later reload queries it.
			if (useDB_MYSQL || useDB_ORACLE) {
				this.initUserDataFromDB();

			} else {
				this.initUserDataFromFile();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initUserDataFromFile() {

		try {
			InputStream in;
			if (FTPConfig.class.getClassLoader() == null) {
				in = ClassLoader.getSystemResourceAsStream(userFilePackagePath);
			} else {
				in = FTPConfig.class.getClassLoader().getResourceAsStream(userFilePackagePath);
			}

			// If the resource is absent, in is null and building the reader throws, which lands in
			// the catch.
			BufferedReader config = new BufferedReader(new InputStreamReader(in));
			Vector<String> strings = new Vector<String>();
			for (String s; (s = config.readLine()) != null;) {
				strings.addElement(s);
			}
			config.close();

			this.userList = new String[strings.size()];
			strings.copyInto(this.userList);

			log(this.userList.length + " users data load from file succeed.");
		} catch (Exception e) {
			configSuccess = false;
			log("user data load from file failed.");
			e.printStackTrace();
		}

	}

	private void initConfigData() {
		try {

			configMap = new HashMap<String, String>();

			InputStream in;
			if (FTPConfig.class.getClassLoader() == null) {
				in = ClassLoader.getSystemResourceAsStream(
						congfigFilePackagePath);
			} else {
				in = FTPConfig.class.getClassLoader().getResourceAsStream(
						congfigFilePackagePath);
			}

			BufferedReader config = new BufferedReader(new InputStreamReader(in));
			String s;

			while ((s = config.readLine()) != null) {
				// A line with fewer than two tokens makes nextToken throw, and the empty catch
				// skips it. Extra tokens are ignored, and a repeated key keeps its last value.
				StringTokenizer tok = new StringTokenizer(s, "|");
				try {
					configMap.put(tok.nextToken(), tok.nextToken());
				} catch (Exception e) {
				}

			}
			config.close();

			// Keys absent from the file leave these fields null rather than empty.
			ftpRoot = configMap.get("ftpRoot");
			strSql = configMap.get("strSql");
			useDBHost = configMap.get("useDBHost");
			useDBPort = configMap.get("useDBPort");
			useDBName = configMap.get("useDBName");
			useDBUser = configMap.get("useDBUser");
			useDBPassword = configMap.get("useDBPassword");

			// Only the exact lowercase text true turns a flag on.
			if ("true".equals(configMap.get("allowAnonymous"))) {
				allowAnonymous = true;
			}

			if ("true".equals(configMap.get("useDB_MYSQL"))) {
				useDB_MYSQL = true;
			}

			if ("true".equals(configMap.get("useDB_ORACLE"))) {
				useDB_ORACLE = true;
			}

			if ("false".equals(configMap.get("immediatelyRefresh"))) {
				immediatelyRefresh = false;
			}

			log("config data load succeed.");

		} catch (Exception e) {
			configSuccess = false;
			log("config data load failed.");
			e.printStackTrace();
		}

	}

	private void initUserDataFromDB() {
		Connection conn = null;
		try {

			if (useDB_MYSQL) {
				Class.forName("org.gjt.mm.mysql.Driver").newInstance();

				conn = DriverManager
						.getConnection(
								"jdbc:mysql://" + FTPConfig.useDBHost + "/" + FTPConfig.useDBName,
								FTPConfig.useDBUser, FTPConfig.useDBPassword);
			}

			// If both flags are set, this Oracle connection is the one queried.
			if (useDB_ORACLE) {
				Class.forName("oracle.jdbc.driver.OracleDriver").newInstance();

				conn = DriverManager.getConnection("jdbc:oracle:thin:@"
						+ FTPConfig.useDBHost + ":" + FTPConfig.useDBPort + ":"
						+ FTPConfig.useDBName, FTPConfig.useDBUser, FTPConfig.useDBPassword);

			}

			Statement stmt = conn.createStatement();

			// The query must return the user name in column 1 and the password in column 2.
			ResultSet rs = stmt.executeQuery(FTPConfig.strSql);

			Vector<String> strings = new Vector<String>();
			while (rs.next()) {

				// Each row becomes a home-only user with home /name and prefix ftpRoot. For
				// example, row (bob, pw) gives bob;pw;true;/bob;<ftpRoot>.
				strings.addElement(rs.getString(1) + ";" + rs.getString(2) + ";true;/"
						+ rs.getString(1) + ";" + FTPConfig.ftpRoot);
			}
			this.userList = new String[strings.size()];
			strings.copyInto(this.userList);

			log(this.userList.length + " users data load from DB succeed.");
		} catch (Exception e) {
			configSuccess = false;
			log("user data load from DB  failed.");
			e.printStackTrace();
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Synchronized so callers cannot interleave lines or open the file twice. The file opens in
	 * append mode on the first call and stays open. A null message writes nothing.
	 */
	public static synchronized void log(String _strLog) {

		try {
			if (LOG_FILE == null) {
				LOG_FILE = new FileOutputStream("FTPServer.log", true);
			}
			if (_strLog != null) {
				Calendar now = Calendar.getInstance();
				_strLog = "[" + now.getTime().toString() + "] " + _strLog;
				System.out.println(_strLog);
				LOG_FILE.write((_strLog + " \n").getBytes());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

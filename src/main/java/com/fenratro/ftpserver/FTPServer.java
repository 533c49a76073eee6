package com.fenratro.ftpserver;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * 提供FTPserver服务
 */
public class FTPServer extends Thread implements Serializable {
	private transient ServerSocket ssock;
	private int port;
	private transient String urlScheme;
	private transient String urlHostPort;
	private transient ThreadGroup threadGroup;
	private transient String localname;
	private Hashtable users = new Hashtable();
	private boolean allowAnonymous = false;
	private Vector loginListeners = new Vector();
	boolean debug = true;
	private Random random = new Random();

	/**
	 * Does not open the socket; start or run calls init later.
	 */
	public FTPServer() {
		this.port = 21;
	}

	/**
	 * Construct a FTPServer on a particular port.
	 * 
	 * @param _port
	 *            the TCP port to listen on.
	 * @throws IOException
	 */
	public FTPServer(int _port) throws IOException {
		port = _port;

		init();
	}

	public long nextRandom() {
		return random.nextLong();
	}

	/**
	 * Start the server thread.
	 */
	public void start() {
		// An init failure is ignored here. run retries init once a second while ssock stays null.
		try {
			init();
		} catch (IOException e) {
		}
		super.start();
	}

	/**
	 * Initialise the socket.
	 */
	public synchronized void init() throws IOException {
		// A second call keeps the open socket, so both the constructor and start can call this.
		if (ssock != null)
			return;
		ssock = new ServerSocket(port);
		localname = InetAddress.getLocalHost().getHostName();
		setName("FTPServer@" + port);
		urlScheme = "ftp://";
		urlHostPort = InetAddress.getLocalHost().getHostAddress() + ":" + getPort();
		threadGroup = new ThreadGroup("FTPConnections");
	}

	public String makeURLStub(String user) {
		// Anonymous names get no user part in the URL. Spaces in other names become '+'.
		if (user == null || user.equals("ftp") || user.equals("anonymous"))
			return urlScheme + urlHostPort;
		else
			return urlScheme + user.replace(' ', '+') + '@' + urlHostPort;
	}

	protected synchronized FTPUser getUserByName(String name) {
		return (FTPUser) users.get(name);
	}

	/**
	 * With immediatelyRefresh on, every login rebuilds the whole user table from config.
	 * setUserStrings clears the anonymous "ftp" user, so setAllowAnonymous adds it back.
	 */
	protected FTPUser getUserByNameWhenLogin(String name) {
		// 如果设置即时更新,就从这里读入用户名和口令和配置数据登陆
		if (FTPConfig.immediatelyRefresh) {
			setUserStrings(new FTPConfig().getRefreshUserList());
			setAllowAnonymous(allowAnonymous);
		}

		// 如果没有设定即时更新,就从内存读入用户名和口令配置数据登陆
		return (FTPUser) users.get(name);
	}

	/**
	 * Add a user to the server.
	 * 
	 * @param user
	 *            the new user.
	 */
	public void addUser(FTPUser user) {
		users.put(user.getName(), user);
	}

	/**
	 * Add a user to the server.
	 * 
	 * @param name
	 *            the username of the new user.
	 * @param pass
	 *            the password of the new user.
	 * @param home
	 *            the home directory of the new user.
	 */
	public void addUser(String name, String pass, String home) {
		users.put(name, new FTPUser(name, pass, home, false));
	}

	/**
	 * Remove a user
	 * 
	 * @param name
	 *            the username to remove.
	 */
	public void removeUser(String name) {
		users.remove(name);
	}

	/**
	 * Get the name of this server.
	 * 
	 * @return the name.
	 */
	public String getServerName() {
		// Port 21 is the FTP default, so it is left out of the name.
		if (port == 21)
			return localname;
		else
			return localname + ":" + port;
	}

	/**
	 * Get the port of this server.
	 * 
	 * @return the port.
	 */
	public synchronized int getPort() {
		// Once bound, this reports the real local port, which differs from port when 0 was
		// requested.
		if (ssock == null)
			return port;
		else
			return ssock.getLocalPort();
	}

	/**
	 * Set the port number of this server.
	 * 
	 * @param p
	 *            the port number.
	 */
	public synchronized void setPort(int p) {
		// Closing the socket makes a blocked accept in run fail. run then finds ssock null and
		// binds again on the new port.
		if (ssock != null)
			try {
				ssock.close();
			} catch (Exception e) {
			}
		ssock = null;
		port = p;
	}

	/**
	 * Get the ThreadGroup for the FTP connections
	 * 
	 * @return the thread group.
	 */
	public ThreadGroup getFTPThreadGroup() {
		return threadGroup;
	}

	/**
	 * Create a new FTPConnection.
	 * 
	 * @param incoming
	 *            the FD info for the connection.
	 * @return the newly created connection.
	 */
	protected FTPConnection createConnection(Socket incoming) throws IOException {
		try {
			return new FTPConnection(this, incoming);
		} catch (IOException e) {
			// Closes the accepted socket when no connection object could be built for it.
			incoming.close();
			throw e;
		}
	}

	/**
	 * Main entry point for the server.
	 */
	public void run() {
		while (true)
			try {
				ServerSocket ssocktmp;
				// ssock is read under the lock, but accept runs outside it, so setPort and the
				// other synchronized methods are not blocked while waiting.
				synchronized (this) {
					if (ssock == null)
						init();
					ssocktmp = ssock;
				}
				Socket incoming = ssocktmp.accept();
				FTPConnection conn = createConnection(incoming);
				notifyListeners(conn, "");
				conn.start();
			} catch (Exception e) {
				e.printStackTrace();
				if (ssock == null) // init failed: wait before trying again
					try {
						sleep(1000);
					} catch (InterruptedException e1) {
					}
			}
	}

	public void notifyListeners(FTPConnection conn, String command) {
		// Listeners are copied under the lock and called outside it, so a listener may add or
		// remove listeners during the call.
		if (loginListeners.size() > 0) {
			FTPEvent event = new FTPEvent(conn, command);
			FTPListener ll[];
			synchronized (this) {
				ll = new FTPListener[loginListeners.size()];
				loginListeners.copyInto(ll);
			}
			for (int i = 0; i < ll.length; ++i)
				ll[i].stateChanged(event);
		}
	}

	/**
	 * Converts a filename to an object representing the actual file. Path is
	 * absolute.
	 * 
	 * @param path
	 *            A path under a user's control.
	 * @param user
	 *            the username of the current user.
	 * @return the File object the pathname represents.
	 */
	public VirtualObject produceObject(String path, String user) throws FTPException {
		// Throws NullPointerException when the user is not in the table.
		return getUserByName(user).produceObject(path, this);
	}

	/**
	 * @return Returns the allowAnonymous.
	 */
	public boolean getAllowAnonymous() {
		return allowAnonymous;
	}

	/**
	 * @param aa
	 *            The allowAnonymous to set.
	 */
	public synchronized void setAllowAnonymous(boolean aa) {
		allowAnonymous = aa;
		// Adds "ftp" only if absent, so an "ftp" line from config keeps its own password and home.
		// Disabling removes any "ftp" user, including one from config.
		if (allowAnonymous) {
			if (getUserByName("ftp") != null)
				return;
			FTPUser anon = new FTPUser("ftp", "ftp", "/", true);
			anon.setPrefix("ftp");
			this.addUser(anon);
		} else
			removeUser("ftp");
	}

	public synchronized String userHome(String user, String password, String challenge) {
		FTPUser u = getUserByNameWhenLogin(user);
		if (u == null)
			return null;
		// Anonymous logins are checked with the fixed password "ftp", whatever password was sent.
		if (allowAnonymous && user.equals("ftp"))
			return u.verifyPassword("ftp", "");
		else
			return u.verifyPassword(password, challenge);
	}

	public synchronized String[] getUserStrings() {
		Vector v = new Vector();
		for (Enumeration list = users.elements(); list.hasMoreElements();) {
			FTPUser u = (FTPUser) list.nextElement();
			// Uses the same field order that setUserStrings parses. The home-only flag prints as
			// "true" or "false".
			v.addElement(u.getName() + ";" + u.getPassword() + ";" + u.getHomeOnlyAccess() + ";"
					+ u.getHome() + ";" + u.getPrefix());
		}
		String[] userlist = new String[v.size()];
		v.copyInto(userlist);
		return userlist;
	}

	public synchronized void setUserStrings(String[] userList) {
		// Replaces the whole table, and a later duplicate name overwrites an earlier one. Fields
		// are split on tab or ';', and a missing field defaults to name "ftp", password "ftp",
		// home-only true, home "/", prefix "". Empty fields are skipped, so later fields shift
		// left: "bob;;false" gives password "false" and home-only true.
		users.clear();
		for (int i = 0; i < userList.length; ++i) {
			StringTokenizer tok = new StringTokenizer(userList[i], "\t;");
			FTPUser user = new FTPUser();
			if (tok.hasMoreTokens())
				user.name = tok.nextToken();
			else
				user.name = "ftp";
			if (tok.hasMoreTokens())
				user.password = tok.nextToken();
			else
				user.password = "ftp";
			if (tok.hasMoreTokens())
				user.homeOnly = tok.nextToken().toUpperCase().startsWith("T");
			else
				user.homeOnly = true;
			if (tok.hasMoreTokens())
				user.home = tok.nextToken();
			else
				user.home = "/";
			if (tok.hasMoreTokens())
				user.prefix = tok.nextToken();
			addUser(user);
		}
	}

	public synchronized void addFTPListener(FTPListener listener) {
		loginListeners.addElement(listener);
	}

	public synchronized void removeFTPListener(FTPListener listener) {
		loginListeners.removeElement(listener);
	}

	public String homeSubstitution(String patt, String cuser) {
		// "~" alone maps to the current user's home, and "~name/rest" maps to that user's home
		// plus "/rest". With home "/bob", "~bob/pub" becomes "/bob/pub". An unknown user leaves
		// the pattern unchanged.
		if (!patt.startsWith("~"))
			return patt;
		int i = patt.indexOf("/");
		String username;
		if (i > 0)
			username = patt.substring(1, i);
		else
			username = patt.substring(1);
		if (username.length() == 0)
			username = cuser;
		FTPUser user = getUserByName(username);
		if (user == null)
			return patt;
		String res = user.getHome() + (i > 0 ? patt.substring(i) : "");
		if (debug)
			FTPConfig.log("Substituting " + patt + " -> " + res);
		return res;
	}

	/**
	 * Main entry point
	 * 
	 * @param args
	 *            command-line args.
	 */
	public static void main(String[] args) {
		System.out.println(FTPConfig.softInfo);
		FTPConfig.log(FTPConfig.nameOfFTPServer + " v" + FTPConfig.version + " prepare for running...");

		int port = 21;
		if (args.length > 0) {
			try {
				port = Integer.parseInt(args[0]);
			} catch (Exception e) {
				// Exits with status 2 when the port argument is not a number.
				FTPConfig.log(args[0] + ": not a number");
				System.exit(2);
			}
		}

		try {
			FTPConfig config = new FTPConfig();
			config.init();

			FTPServer server = new FTPServer(port);
			server.setUserStrings(config.getUserList());
			server.setAllowAnonymous(FTPConfig.allowAnonymous);
			// The server starts only if both config and user loading succeeded.
			if (FTPConfig.configSuccess) {
				server.start();
				FTPConfig.log(FTPConfig.nameOfFTPServer + " v" + FTPConfig.version + " is running...");

			} else {
				FTPConfig.log(FTPConfig.nameOfFTPServer + " v" + FTPConfig.version + " is not running.");

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}

package com.fenratro.ftpserver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Fields are package-private so FTPServer.setUserStrings can fill them directly.
 */
public class FTPUser implements Serializable {
	String name, password, home;
	boolean homeOnly;
	String prefix = "";

	public FTPUser() {
	}

	public FTPUser(String _name, String _password, String _home, boolean homeOnlyAccess) {
		name = _name;
		password = _password;
		home = _home;
		homeOnly = homeOnlyAccess;
	}

	public void setPrefix(String prefixString) {
		prefix = prefixString;
	}

	public String getPrefix() {
		return prefix;
	}

	/**
	 * Get the user's name.
	 * 
	 * @return the name of this user.
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Get the user's home directory.
	 * 
	 * @return the root directory of this user.
	 */
	public String getHome() {
		return home;
	}

	/**
	 * Check a given password against the user's password, and return the user's
	 * home directory.
	 * 
	 * @param pass
	 *            the password to check.
	 * @param challenge
	 *            a challenge to help verify the password.
	 * @return the user's home directory on success, <code>null</code> on
	 *         failure.
	 */
	public String verifyPassword(String pass, String challenge) {
		// Also accepts the password with one leading '-', so "-secret" matches "secret". The
		// challenge is not used.
		if (!password.equals(pass) && !(pass.startsWith("-") && password.equals(pass.substring(1))))
			return null;
		else
			return home;
	}

	/**
	 * Converts a filename to an object representing the actual file. Path is
	 * absolute.
	 * 
	 * @param path
	 *            A path under this user's control.
	 * @return the File object the pathname represents.
	 */
	public VirtualObject produceObject(String path, FTPServer server) throws FTPException {
		String normalized = normalizePath(path);
		if (normalized == null)
			throw new FTPException("Invalid access: " + path);
		// The prefix is prepended unchanged to the normalized path.
		return new VirtualFile(prefix + normalized, this, false, server);
	}

	/**
	 * Resolves "." and ".." segments of a path.
	 * 
	 * @param path
	 *            the path to resolve.
	 * @return the resolved path, or <code>null</code> if it leads above its
	 *         root.
	 */
	private static String normalizePath(String path) {
		// Both '/' and '\' separate segments, and empty and "." segments are dropped.
		// "/a/./b/../c/" gives "/a/c/", while "../x" gives null because it climbs above the root.
		List<String> segments = new ArrayList<String>();
		for (String part : path.split("[/\\\\]")) {
			if (part.length() == 0 || part.equals("."))
				continue;
			if (part.equals("..")) {
				if (segments.isEmpty())
					return null;
				segments.remove(segments.size() - 1);
			} else {
				segments.add(part);
			}
		}
		StringBuilder sb = new StringBuilder();
		// Any leading separator becomes a single '/'.
		boolean absolute = path.startsWith("/") || path.startsWith("\\");
		for (int i = 0; i < segments.size(); i++) {
			if (i > 0 || absolute)
				sb.append('/');
			sb.append(segments.get(i));
		}
		if (sb.length() == 0 && absolute)
			return "/";
		// A trailing separator on the input is kept as one '/'.
		if ((path.endsWith("/") || path.endsWith("\\")) && sb.length() > 0 && sb.charAt(sb.length() - 1) != '/')
			sb.append('/');
		return sb.toString();
	}

	/**
	 * Verifies if read access to a given path is allowed.
	 * 
	 * @param path
	 *            the path to check.
	 * @return <code>false</code> if access is denied.
	 */
	public boolean verifyReadAccess(String path) {
		// Reading and writing follow the same rule.
		return verifyWriteAccess(path);
	}

	/**
	 * Verifies if write access to a given path is allowed.
	 * 
	 * @param path
	 *            the path to check.
	 * @return <code>false</code> if access is denied.
	 */
	public boolean verifyWriteAccess(String path) {
		// The path is normalized first, then compared as given with prefix plus home, so callers
		// must pass the prefixed form. The match ends on a segment boundary: base "/srv/bob"
		// allows "/srv/bob" and "/srv/bob/x" but not "/srv/bobby".
		if (homeOnly) {
			String normalized = normalizePath(path);
			if (normalized == null)
				return false;
			String base = prefix + home;
			if (base.endsWith("/"))
				return normalized.startsWith(base) || normalized.equals(base.substring(0, base.length() - 1));
			return normalized.equals(base) || normalized.startsWith(base + "/");
		} else
			return true;
	}

	/**
	 * @return Returns the homeOnlyAccess.
	 */
	boolean getHomeOnlyAccess() {
		return this.homeOnly;
	}

	/**
	 * @return Returns the password.
	 */
	String getPassword() {
		return password;
	}
}

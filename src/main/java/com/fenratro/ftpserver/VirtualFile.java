/*
 * Serves one local file or directory to an FTP session, allowing each read, write or listing only
 * when both the file system and the FTPUser's access rules for the path permit it. Transfers
 * convert line ends in ASCII mode: read puts a CR before each bare LF, and write drops a CR that
 * comes just before an LF. renameTo, mkdir and delete first pass checkWriteAccess and report
 * failures as FTPException naming the file. list writes sorted, optionally glob-filtered names as
 * CRLF lines, and sends ~ patterns to a home directory that the server resolves.
 */
package com.fenratro.ftpserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * A file of the local file system, seen through a user's access rights.
 */
public class VirtualFile implements VirtualObject {
	/**
	 * 183 days in milliseconds, 15,811,200,000, which is beyond int range, so the L keeps the
	 * product in long. Listing entries older than this show the year in place of the time.
	 */
	private static final long SIX_MONTHS = 183L * 24 * 60 * 60 * 1000;
	/**
	 * Kept as the string because the user's access checks take the path, not the File.
	 */
	private String path;
	private File file;
	private FTPUser user;
	/**
	 * When set, this overrides the user's write rights in canWrite and checkWriteAccess.
	 */
	private boolean readOnly;
	/**
	 * Used only by list, to resolve ~ patterns.
	 */
	private FTPServer server;

	/**
	 * @param _path
	 *            the real path of the file (the user's prefix and the FTP
	 *            path).
	 * @param _user
	 *            the user whose access rights apply.
	 * @param _readOnly
	 *            <code>true</code> to refuse all writing.
	 * @param _server
	 *            the server, for home substitution.
	 */
	public VirtualFile(String _path, FTPUser _user, boolean _readOnly, FTPServer _server) {
		path = _path;
		file = new File(_path);
		user = _user;
		readOnly = _readOnly;
		server = _server;
	}

	public boolean canList() {
		return file.isDirectory() && user.verifyReadAccess(path);
	}

	/**
	 * A directory gives false here, so a retrieve of a directory is refused.
	 */
	public boolean canRead() {
		return file.isFile() && file.canRead() && user.verifyReadAccess(path);
	}

	/**
	 * A file that does not exist yet is writable when its parent is an existing, writable
	 * directory. getAbsoluteFile gives a relative name such as "x.txt" a parent to check.
	 */
	public boolean canWrite() {
		if (readOnly || file.isDirectory() || !user.verifyWriteAccess(path))
			return false;
		if (file.exists())
			return file.canWrite();
		File parent = file.getAbsoluteFile().getParentFile();
		return parent != null && parent.isDirectory() && parent.canWrite();
	}

	public long size() {
		return file.length();
	}

	public long lastModified() {
		return file.lastModified();
	}

	/**
	 * Looks for .message inside this directory; the reader uses the platform's default charset.
	 */
	public Reader getAnnotationReader() throws IOException {
		File message = new File(file, ".message");
		if (!message.isFile())
			return null;
		return new FileReader(message);
	}

	/**
	 * The offset counts raw file bytes, before any conversion: offset 6 on "hello\nworld\n" sends
	 * "world\n". The caller's stream is flushed but not closed.
	 */
	public void read(OutputStream out, int mode, long offset) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			in.skip(offset);
			out = new BufferedOutputStream(out);
			int last = -1;
			for (int b; (b = in.read()) != -1; last = b) {
				// last holds the previous byte, so an existing CRLF is not doubled:
				// "hello\nworld\n" (12 bytes) goes out as 14 bytes with CRLF endings.
				if (mode == FTPConnection.DATA_ASCII && b == '\n' && last != '\r')
					out.write('\r');
				out.write(b);
			}
			out.flush();
		} finally {
			in.close();
		}
	}

	public void write(InputStream in, int mode, long offset) throws IOException {
		// Mode "rw" creates the file if it is missing.
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		try {
			if (offset < 0)
				offset = raf.length();
			// Cuts off everything past the offset: "abcdef" restarted at 3 with "XY" becomes
			// "abcXY". An offset of 0 empties the file.
			raf.setLength(offset);
			raf.seek(offset);
			OutputStream out = new BufferedOutputStream(Channels.newOutputStream(raf.getChannel()));
			in = new BufferedInputStream(in);
			// A CR is held back until the next byte shows whether to drop it. In ASCII mode,
			// "l1\r\nl2\r\n" is stored as "l1\nl2\n". In binary mode the held CR is written before
			// the next byte, so the bytes pass through unchanged.
			boolean cr = false;
			for (int b; (b = in.read()) != -1;) {
				// in ASCII mode a CR before an LF is dropped
				if (cr && (mode != FTPConnection.DATA_ASCII || b != '\n'))
					out.write('\r');
				cr = b == '\r';
				if (!cr)
					out.write(b);
			}
			// Writes a CR that ends the stream, which would otherwise be lost.
			if (cr)
				out.write('\r');
			out.flush();
		} finally {
			raf.close();
		}
	}

	public void renameTo(VirtualObject dest) throws FTPException {
		// dest must be a VirtualFile, or the cast throws ClassCastException.
		VirtualFile target = (VirtualFile) dest;
		checkWriteAccess();
		target.checkWriteAccess();
		// Checking first makes an existing target a refusal, whatever File.renameTo would do with
		// it on this platform.
		if (target.file.exists())
			throw new FTPException("'" + target.file.getName() + "': File already exists.");
		if (!file.renameTo(target.file))
			throw new FTPException("'" + file.getName() + "': Cannot rename.");
	}

	public void mkdir() throws FTPException {
		checkWriteAccess();
		// File.mkdir creates no missing parents and fails if the path already exists.
		if (!file.mkdir())
			throw new FTPException("'" + file.getName() + "': Cannot create directory.");
	}

	public void delete() throws FTPException {
		checkWriteAccess();
		if (!file.delete())
			throw new FTPException("'" + file.getName() + "': Cannot delete (a directory must be empty).");
	}

	public String getMimeType() {
		// Only the name's extension counts, so a.txt gives text/plain.
		String type = URLConnection.guessContentTypeFromName(file.getName());
		return type == null ? "application/octet-stream" : type;
	}

	public void list(PrintWriter out, String pattern, boolean verbose) throws IOException {
		// A ~ pattern lists the whole home directory, without a glob, and writes nothing if that
		// home cannot be listed.
		if (pattern != null && pattern.startsWith("~")) {
			VirtualFile home = new VirtualFile(user.getPrefix() + server.homeSubstitution(pattern, user.getName()),
					user, readOnly, server);
			if (home.canList())
				home.list(out, null, verbose);
			return;
		}
		// File.list gives null for a non-directory or an I/O error.
		String[] names = file.list();
		if (names == null)
			throw new IOException("'" + file.getName() + "': cannot list.");
		// Sorts in String order, so .message comes before b.bin and before inner.
		Arrays.sort(names);
		// The glob is matched against each bare name: "{a,s}*" keeps a.txt and sub.
		PathMatcher matcher = pattern == null ? null : FileSystems.getDefault().getPathMatcher("glob:" + pattern);
		SimpleDateFormat recent = new SimpleDateFormat("MMM dd HH:mm", Locale.ENGLISH);
		SimpleDateFormat old = new SimpleDateFormat("MMM dd  yyyy", Locale.ENGLISH);
		// Read once, so every entry is aged against the same instant.
		long now = System.currentTimeMillis();
		for (int i = 0; i < names.length; i++) {
			if (matcher != null && !matcher.matches(Paths.get(names[i])))
				continue;
			if (verbose) {
				File f = new File(file, names[i]);
				long time = f.lastModified();
				// The permission strings are fixed and reflect only whether the entry is a
				// directory. The link count is 1, the owner is the user's name and the group is
				// "ftp".
				out.print((f.isDirectory() ? "drwxr-xr-x" : "-rw-r--r--") + " 1 " + user.getName() + " ftp "
						+ f.length() + " " + (now - time > SIX_MONTHS ? old : recent).format(new Date(time)) + " ");
			}
			// Writes an explicit CRLF rather than the platform line separator that println would
			// use.
			out.print(names[i] + "\r\n");
		}
		out.flush();
	}

	/**
	 * Throws an exception if the user may not change this file.
	 */
	private void checkWriteAccess() throws FTPException {
		if (readOnly || !user.verifyWriteAccess(path))
			throw new FTPException("'" + file.getName() + "': Permission denied.");
	}
}

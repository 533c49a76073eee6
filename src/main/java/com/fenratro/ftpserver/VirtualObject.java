package com.fenratro.ftpserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;

/**
 * A file or directory as the FTP commands see it.
 */
public interface VirtualObject {
	/**
	 * @return <code>true</code> if this is a directory the user may list.
	 */
	public boolean canList();

	/**
	 * @return <code>true</code> if this is a file the user may read.
	 */
	public boolean canRead();

	/**
	 * @return <code>true</code> if the user may write this file.
	 */
	public boolean canWrite();

	/**
	 * @return the size in bytes.
	 */
	public long size();

	/**
	 * @return the time of the last modification, in milliseconds.
	 */
	public long lastModified();

	/**
	 * @return a reader of the directory's message, or <code>null</code> if it
	 *         has none.
	 */
	public Reader getAnnotationReader() throws IOException;

	/**
	 * Sends the file's contents.
	 * 
	 * @param out
	 *            where the contents go.
	 * @param mode
	 *            FTPConnection.DATA_ASCII or FTPConnection.DATA_BIN.
	 * @param offset
	 *            the first byte to send.
	 */
	public void read(OutputStream out, int mode, long offset) throws IOException;

	/**
	 * Stores the file's contents.
	 * 
	 * @param in
	 *            where the contents come from.
	 * @param mode
	 *            FTPConnection.DATA_ASCII or FTPConnection.DATA_BIN.
	 * @param offset
	 *            the first byte to write, -1 to append.
	 */
	public void write(InputStream in, int mode, long offset) throws IOException;

	/**
	 * Renames this file.
	 * 
	 * @param dest
	 *            the new name.
	 */
	public void renameTo(VirtualObject dest) throws FTPException;

	/**
	 * Creates this directory.
	 */
	public void mkdir() throws FTPException;

	/**
	 * Deletes this file or empty directory.
	 */
	public void delete() throws FTPException;

	/**
	 * @return the MIME type of this file.
	 */
	public String getMimeType();

	/**
	 * Lists the directory, one entry a line.
	 * 
	 * @param out
	 *            where the lines go.
	 * @param pattern
	 *            a glob the names must match, a home as ~ or ~user, or
	 *            <code>null</code>.
	 * @param verbose
	 *            <code>true</code> for ls -l lines, else names alone.
	 */
	public void list(PrintWriter out, String pattern, boolean verbose) throws IOException;
}

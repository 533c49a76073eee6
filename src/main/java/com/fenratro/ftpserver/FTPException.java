package com.fenratro.ftpserver;

/**
 * Simple class for FTP exceptions
 */
public class FTPException extends Exception {
	/**
	 * Thrown by FTPUser.produceObject when a path resolves above its root.
	 */
	public FTPException(String msg) {
		super(msg);
	}

}

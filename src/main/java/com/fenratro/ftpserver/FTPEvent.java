/*
 * An event that carries the connection that raised it as its source, plus the command text passed
 * to listeners.
 */
package com.fenratro.ftpserver;

import java.util.EventObject;

public class FTPEvent extends EventObject {
	String command;

	public FTPEvent(FTPConnection _source, String _command) {
		super(_source);
		command = _command;
	}

	public FTPConnection getConnection() {
		return (FTPConnection) getSource();
	}

	public String getCommand() {
		return command;
	}

}

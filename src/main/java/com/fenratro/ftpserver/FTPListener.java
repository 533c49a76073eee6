/*
 * A callback interface that receives FTPEvent notifications through stateChanged.
 */
package com.fenratro.ftpserver;

import java.util.EventListener;

public interface FTPListener extends EventListener {
	public void stateChanged(FTPEvent e);

}

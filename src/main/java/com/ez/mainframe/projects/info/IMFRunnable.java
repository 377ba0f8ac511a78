package com.ez.mainframe.projects.info;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ez.ezsource.connection.EZSourceConnection;

/**
 * A task run on a project's SQL repository.
 */
public interface IMFRunnable {

	/**
	 * MFConnectionService closes the connection once run returns, so the connection must not be
	 * kept past this call.
	 */
	void run(EZSourceConnection conn, IProgressMonitor monitor);
}

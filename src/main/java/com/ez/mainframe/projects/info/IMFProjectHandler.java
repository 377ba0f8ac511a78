package com.ez.mainframe.projects.info;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ez.ezsource.connection.LockType;

/**
 * Access to one project's SQL repository.
 */
public interface IMFProjectHandler {

	/**
	 * Opens a connection to the project's repository and runs the task on it in the calling thread, then closes the
	 * connection.
	 *
	 * @param handler the handler of the project (this one)
	 */
	void executeWithLock(IMFProjectHandler handler, IMFRunnable runnable, LockType lock, IProgressMonitor monitor)
			throws Exception;
}

package com.ez.mainframe.projects.info;

/**
 * Gives access to the SQL repositories of the mainframe projects.
 */
public interface IMFConnectionService {

	/**
	 * @param context the caller's context; null for none
	 * @return the handler of the project's repository
	 */
	IMFProjectHandler getProjectHandler(String projectName, Object context);
}

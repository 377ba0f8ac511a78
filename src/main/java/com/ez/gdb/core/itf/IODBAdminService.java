package com.ez.gdb.core.itf;

/**
 * Administration of the graph databases.
 */
public interface IODBAdminService {

	/**
	 * @return true when the graph database of the project can be opened
	 */
	boolean hasDatabase(String projectName);
}

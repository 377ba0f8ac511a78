package com.ibm.ez.analysis.api.model;

/**
 * The kind of mainframe resource a service runs.
 */
public enum ApiTargetType {
	/**
	 * Read by valueOf from the catalog, so entries must spell these names exactly.
	 */
	PROGRAM, TRANSACTION, IMS_TRANSACTION
}

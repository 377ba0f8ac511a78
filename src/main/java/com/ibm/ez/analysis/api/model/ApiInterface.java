package com.ibm.ez.analysis.api.model;

/**
 * An element of the API catalog: an API or one of its services.
 */
public interface ApiInterface {

	/**
	 * Type and name together identify an element of the catalog.
	 */
	enum Type {
		API, SERVICE
	}

	Type getType();

	String getName();
}

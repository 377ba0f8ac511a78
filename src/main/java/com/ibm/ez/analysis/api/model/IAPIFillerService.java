package com.ibm.ez.analysis.api.model;

import java.util.Collection;

/**
 * Answers questions on the API catalog.
 */
public interface IAPIFillerService {

	/**
	 * @return the APIs that expose the service
	 */
	Collection<Node> getAPIs(Node service);
}

package com.ibm.ez.analysis.api.model;

import com.ez.internal.id.EZSegment;

/**
 * Entity id segment of an API or service of the catalog.
 */
public class CatalogAPISg extends EZSegment {

	private final ApiInterface node;

	public CatalogAPISg(ApiInterface node) {
		this.node = node;
	}

	public ApiInterface getNode() {
		return node;
	}

	@Override
	protected Object[] values() {
		// Only type and name go into the values; target and children do not.
		return new Object[] { node.getType(), node.getName() };
	}
}

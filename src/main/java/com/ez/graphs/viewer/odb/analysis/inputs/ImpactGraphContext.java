package com.ez.graphs.viewer.odb.analysis.inputs;

/**
 * Marks an input coming from the impact graph.
 */
public final class ImpactGraphContext {

	/**
	 * Private so that no instance is made outside this class.
	 */
	private ImpactGraphContext() {
	}
}

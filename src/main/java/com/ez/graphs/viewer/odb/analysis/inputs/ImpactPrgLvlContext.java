package com.ez.graphs.viewer.odb.analysis.inputs;

/**
 * Marks an input coming from the program level impact graph.
 */
public final class ImpactPrgLvlContext {

	/**
	 * Private so that no instance is made outside this class.
	 */
	private ImpactPrgLvlContext() {
	}
}

package com.ez.graphs.viewer.odb.analysis.inputs;

/**
 * Marks an input coming from the variable level impact graph.
 */
public final class ImpactVarLvlContext {

	/**
	 * Private so that no instance is made outside this class.
	 */
	private ImpactVarLvlContext() {
	}
}

package com.ez.graphs;

import com.ez.workspace.analysis.AbstractAnalysis;

/**
 * Base of the graph analyses of mainframe projects.
 */
public abstract class MainframeGraphAnalysis extends AbstractAnalysis {

	/**
	 * All behaviour comes from AbstractAnalysis.
	 */
	public MainframeGraphAnalysis() {
		super();
	}
}

package com.ez.workspace.analysis.graph;

import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.service.TSServiceInputData;

/**
 * Graph manager of an analysis graph. The graph a model adds last (not nested in a node) is its main display
 * graph.
 */
public class AnalysisGraphManager extends TSEGraphManager {

	/** layout input of the custom layouts */
	public TSServiceInputData inputData;

	/**
	 * inputData stays null until it is set. GraphAnalysisJob.doLayout then passes null to its
	 * layout commands.
	 */
	public AnalysisGraphManager() {
		super();
	}
}

// Stand-in for the graph-drawing library: layout constraints; none is kept.
package com.tomsawyer.service.layout;

import java.util.List;

import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.service.TSServiceInputData;

/**
 * All methods ignore their arguments; the input data gets no constraint.
 */
public class TSLayoutInputTailor {

	public TSLayoutInputTailor(TSServiceInputData inputData, TSEGraphManager graphManager) {
	}

	public void addSeparationConstraint(List first, List second, int direction, double distance, int priority) {
	}

	public void addAlignmentConstraint(List nodes, int orientation, int alignment, int priority) {
	}

	public void addSequenceConstraint(List nodes, int direction, double distance, int priority) {
	}
}

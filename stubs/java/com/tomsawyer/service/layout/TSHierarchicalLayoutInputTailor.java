// Stand-in for the graph-drawing library: hierarchical layout options; none is kept.
package com.tomsawyer.service.layout;

import com.tomsawyer.drawing.TSDEdge;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.interactive.service.TSEAllOptionsServiceInputData;

/**
 * Constructor and setters ignore their arguments; the input data stays unchanged.
 */
public class TSHierarchicalLayoutInputTailor {

	public TSHierarchicalLayoutInputTailor(TSEAllOptionsServiceInputData inputData, TSEGraph graph) {
	}

	public void setGraph(TSEGraph graph) {
	}

	public void setAsCurrentLayoutStyle() {
	}

	public void setSourceAttachmentSide(TSDEdge edge, int side) {
	}

	public void setTargetAttachmentSide(TSDEdge edge, int side) {
	}
}

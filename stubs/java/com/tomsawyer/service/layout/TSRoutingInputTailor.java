// Stand-in for the graph-drawing library: edge routing options; none is kept.
package com.tomsawyer.service.layout;

import java.util.List;

import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.interactive.service.TSEAllOptionsServiceInputData;

public class TSRoutingInputTailor {

	public TSRoutingInputTailor(TSEAllOptionsServiceInputData inputData, TSEGraphManager graphManager) {
	}

	public void setFixedPositions(boolean b) {
	}

	public void setFixedSizes(boolean b) {
	}

	public void setEdgeList(List edges) {
	}

	public void setAsCurrentOperation() {
	}
}

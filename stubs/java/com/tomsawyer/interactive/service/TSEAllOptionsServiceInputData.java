// Stand-in for the graph-drawing library: input of a layout service for a graph manager.
package com.tomsawyer.interactive.service;

import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.service.TSServiceInputData;

public class TSEAllOptionsServiceInputData extends TSServiceInputData {

	public TSEAllOptionsServiceInputData(TSEGraphManager graphManager) {
	}
}

// Stand-in for the graph-drawing library: applies layout results; there are none.
package com.tomsawyer.interactive.service.layout.client;

import com.tomsawyer.interactive.service.TSEAllOptionsServiceInputData;
import com.tomsawyer.service.TSServiceOutputData;

public class TSEApplyLayoutResults {

	public void apply(TSEAllOptionsServiceInputData inputData, TSServiceOutputData outputData) {
	}
}

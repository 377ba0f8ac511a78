// Stand-in for the graph-drawing library: the layout service; no layout is done.
package com.tomsawyer.service.layout.client;

import com.tomsawyer.interactive.service.TSEAllOptionsServiceInputData;
import com.tomsawyer.service.TSServiceOutputData;

public class TSLayoutProxy {

	public void run(TSEAllOptionsServiceInputData inputData, TSServiceOutputData outputData) {
	}
}

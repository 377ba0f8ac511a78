// Stand-in for the graph-drawing library: a layout command; no layout is done.
package com.tomsawyer.interactive.command.editing;

import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.interactive.command.TSCommand;
import com.tomsawyer.interactive.service.TSEAllOptionsServiceInputData;
import com.tomsawyer.interactive.swing.TSSwingCanvas;
import com.tomsawyer.service.TSServiceInputData;

public class TSELayoutCommand extends TSCommand {

	/**
	 * Canvas and options are ignored here, while the library's command lays out the graph when
	 * run.
	 */
	public TSELayoutCommand(TSSwingCanvas canvas, TSEAllOptionsServiceInputData inputData) {
	}

	public TSELayoutCommand(TSEGraph graph, TSSwingCanvas canvas, TSServiceInputData inputData, int layoutType) {
	}

	protected TSBaseLayoutWorker createLayoutWorker() {
		return new TSSwingLayoutWorker(this);
	}
}

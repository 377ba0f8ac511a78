package com.ez.mainframe.gui.datasetflow;

import com.ez.workspace.analysis.graph.model.IGraphEdgeLegendInfo;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;

/**
 * Edge kinds of the dataset flow graph: a step reads a data set (data set to step) or writes it (step to data set).
 */
public enum DSFlowEdgeLegendInfo implements IGraphEdgeLegendInfo {

	/**
	 * READ edges run from data set to step, WRITE edges from step to data set, each with its own
	 * colour and legend icon.
	 */
	READ("Read", "icons/legend/dsflow_read.png", TSEColor.blue),
	WRITE("Write", "icons/legend/dsflow_write.png", TSEColor.red);

	private final String legendLabel;
	private final String legendImagePath;
	private final TSEColor tseColor;

	DSFlowEdgeLegendInfo(String legendLabel, String legendImagePath, TSEColor tseColor) {
		this.legendLabel = legendLabel;
		this.legendImagePath = legendImagePath;
		this.tseColor = tseColor;
	}

	@Override
	public String getLegendLabel() {
		return legendLabel;
	}

	@Override
	public String getLegendImagePath() {
		return legendImagePath;
	}

	@Override
	public TSEColor getTSEColor() {
		return tseColor;
	}
}

/*
 * Defines the three edge kinds shown in the impact graph legend: normal, selected and dotted
 * paths. Each constant pairs a localized label, a legend icon path and a drawing color, which the
 * IGraphEdgeLegendInfo getters return.
 */
package com.ez.graphs.viewer.callgraph.impact;

import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.workspace.analysis.graph.model.IGraphEdgeLegendInfo;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;

public enum ImpactGraphEdgeLegendInfo implements IGraphEdgeLegendInfo {
	
	/**
	 * Each label is looked up through Messages once, when the enum class is initialized;
	 * getLegendLabel then returns that stored string without looking it up again.
	 */
	PATH(Messages.getString(ImpactGraphEdgeLegendInfo.class, "legend.label.edge.path"), 
			"icons/legend/rightContinousArrow_Black.gif",
			TSEColor.black),
	SELECTED_PATH(Messages.getString(ImpactGraphEdgeLegendInfo.class, "legend.label.edge.selectedPath"), 
			"icons/legend/rightDotRedArrow.gif",
			TSEColor.red),
	DOTTED_PATH(Messages.getString(ImpactGraphEdgeLegendInfo.class, "legend.label.edge.dottedPath"), 
			"icons/legend/dotLineGray.png",
			TSEColor.gray); 
	
	/**
	 * Set only by the constructor and never changed afterwards.
	 */
	private String legendLabel;
	private String legendImagePath;
	private TSEColor tseColor;
	
	
	ImpactGraphEdgeLegendInfo(String legendLabel, String legendImagePath, TSEColor tseColor) {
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

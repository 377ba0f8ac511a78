package com.ez.workspace.analysis.graph.model;

import com.tomsawyer.graphicaldrawing.awt.TSEColor;

/**
 * Legend entry of an edge type: label, legend image and the colour given to edges of that type.
 */
public interface IGraphEdgeLegendInfo {

	String getLegendLabel();

	String getLegendImagePath();

	/**
	 * Applied to every edge of this type.
	 */
	TSEColor getTSEColor();
}

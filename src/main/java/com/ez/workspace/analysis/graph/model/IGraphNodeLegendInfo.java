package com.ez.workspace.analysis.graph.model;

import com.tomsawyer.graphicaldrawing.awt.TSEColor;

/**
 * Legend entry of a node type: label, fill colour, node model class (the filter type) and images.
 */
public interface IGraphNodeLegendInfo {

	String getLegendLabel();

	TSEColor getTSEColor();

	/**
	 * As a filter key it hides nodes only when GraphFilterInfo has it registered.
	 */
	Class<?> getNodeTypeClass();

	String getLegendImagePath();

	String getColorboxImagePath();
}

/*
 * Fixed set of legend entries for the edges of a program flow graph between paragraphs; each
 * constant pairs a legend label, a legend icon path and a drawing colour, which the legend
 * interface's getters return unchanged.
 */
package com.ez.graphs.viewer.utils;

import com.ez.workspace.analysis.graph.model.IGraphEdgeLegendInfo;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;

/**
 * Edge types of the program flow between paragraphs.
 */
public enum ProgFlowEdgeLegendInfo implements IGraphEdgeLegendInfo {
	/**
	 * The two fall-through kinds are told apart by colour, black for plain and gray for
	 * conditional, as well as by their icons.
	 */
	FALLTHROUGH("Fall through", "icons/legend/edge_fallthrough.png", TSEColor.black),
	COND_FALLTHROUGH("Conditional fall through", "icons/legend/edge_condfallthrough.png", TSEColor.gray),
	COND_GOTO("Conditional go to", "icons/legend/edge_condgoto.png", TSEColor.red),
	COND_PERFORM("Conditional perform", "icons/legend/edge_condperform.png", TSEColor.darkRed),
	PERFORM("Perform", "icons/legend/edge_perform.png", TSEColor.darkGreen);

	private final String label;
	private final String imagePath;
	private final TSEColor color;

	private ProgFlowEdgeLegendInfo(String label, String imagePath, TSEColor color) {
		this.label = label;
		this.imagePath = imagePath;
		this.color = color;
	}

	@Override
	public String getLegendLabel() {
		return label;
	}

	@Override
	public String getLegendImagePath() {
		return imagePath;
	}

	@Override
	public TSEColor getTSEColor() {
		return color;
	}
}

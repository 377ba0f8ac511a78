/*
 * Fixed set of legend entries for the node kinds of a program flow graph, each with a label, a
 * colour and one colour-box icon path.
 */
package com.ez.graphs.viewer.utils;

import com.ez.cobol.callgraph.nodes.ParagraphNode;
import com.ez.workspace.analysis.graph.model.IGraphNodeLegendInfo;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;

/**
 * Node types of the program flow: paragraphs, procedures and subroutines (colour boxes in the legend).
 */
public enum ProgFlowNodeLegendInfo implements IGraphNodeLegendInfo {
	PARAGRAPH("Paragraph", TSEColor.blue, "icons/legend/colorbox_paragraph.png"),
	PROCEDURE("Procedure", TSEColor.darkGreen, "icons/legend/colorbox_procedure.png"),
	SUBROUTINE("Subroutine", TSEColor.darkRed, "icons/legend/colorbox_subroutine.png");

	private final String label;
	private final TSEColor color;
	private final String colorboxPath;

	private ProgFlowNodeLegendInfo(String label, TSEColor color, String colorboxPath) {
		this.label = label;
		this.color = color;
		this.colorboxPath = colorboxPath;
	}

	@Override
	public String getLegendLabel() {
		return label;
	}

	@Override
	public TSEColor getTSEColor() {
		return color;
	}

	/**
	 * Every constant returns the same node class, so the three kinds differ only by label, colour
	 * and icon.
	 */
	@Override
	public Class<?> getNodeTypeClass() {
		return ParagraphNode.class;
	}

	/**
	 * The legend image and the colour box share one path, so both show the same icon.
	 */
	@Override
	public String getLegendImagePath() {
		return colorboxPath;
	}

	@Override
	public String getColorboxImagePath() {
		return colorboxPath;
	}
}

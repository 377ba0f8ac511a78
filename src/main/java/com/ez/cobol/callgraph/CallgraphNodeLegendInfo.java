/*
 * Describes the legend entry of node kinds that are not drawn from a graph database vertex; here
 * that is only the IMS transaction. Each constant holds a label, a colour, the node class and two
 * images, and Utils.addMainframeNodesToLegend shows the legend image when the UI style is 2 and
 * the colour box otherwise.
 */
package com.ez.cobol.callgraph;

import com.ez.workspace.analysis.graph.model.IGraphNodeLegendInfo;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;

/**
 * Node types of the call graphs that are not drawn from a graph database vertex.
 */
public enum CallgraphNodeLegendInfo implements IGraphNodeLegendInfo {
	IMS_TRANSACTION("IMS Transaction", TSEColor.darkGreen, com.ez.cobol.callgraph.nodes.IMSTransactionNode.class,
			"icons/legend/imstransaction.png", "icons/legend/colorbox_imstransaction.png");

	private final String label;
	private final TSEColor color;
	/**
	 * Passed to placeLegendEntry as the entry's node type; IMSTransactionNode is an empty class
	 * that serves only as that type.
	 */
	private final Class<?> nodeClass;
	private final String imagePath;
	private final String colorboxPath;

	private CallgraphNodeLegendInfo(String label, TSEColor color, Class<?> nodeClass, String imagePath, String colorboxPath) {
		this.label = label;
		this.color = color;
		this.nodeClass = nodeClass;
		this.imagePath = imagePath;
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

	@Override
	public Class<?> getNodeTypeClass() {
		return nodeClass;
	}

	@Override
	public String getLegendImagePath() {
		return imagePath;
	}

	@Override
	public String getColorboxImagePath() {
		return colorboxPath;
	}
}

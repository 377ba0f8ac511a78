/*
 * Fixes the legend entry of each call graph edge kind: its label, its legend image path and the
 * colour the edge is drawn in, all read back through the IGraphEdgeLegendInfo getters.
 * CallgraphEdgeUtils picks a constant from the statement type of an edge, and statement types it
 * does not map get no constant.
 */
package com.ez.cobol.callgraph;

import com.ez.workspace.analysis.graph.model.IGraphEdgeLegendInfo;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;

/**
 * Edge types of the call graphs, with their legend label, image and colour.
 */
public enum CallgraphEdgeLegendInfo implements IGraphEdgeLegendInfo {
	/**
	 * Colours repeat across kinds (GOTO and JCL are blue, three kinds are gray), so the label and
	 * image are what tell kinds apart in the legend.
	 */
	GOTO("Go to", "icons/legend/edge_goto.png", TSEColor.blue),
	PROCEDURE_CALL("Procedure call", "icons/legend/edge_proccall.png", TSEColor.darkGreen),
	ADS_CALL("ADS call", "icons/legend/edge_adscall.png", TSEColor.darkRed),
	API_TO_SERVICE("API to service", "icons/legend/edge_api.png", TSEColor.gray),
	SERVICE_TO_TARGET("Service to target", "icons/legend/edge_service.png", TSEColor.gray),
	MAPPING("Mapped program", "icons/legend/edge_mapping.png", TSEColor.darkGreen),
	IMS_SEGMENT("Logical to physical segment", "icons/legend/edge_imsseg.png", TSEColor.gray),
	JCL("JCL execution", "icons/legend/edge_jcl.png", TSEColor.blue),
	EXT_CALL("External call", "icons/legend/edge_extcall.png", TSEColor.red);

	private final String label;
	private final String imagePath;
	private final TSEColor color;

	private CallgraphEdgeLegendInfo(String label, String imagePath, TSEColor color) {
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

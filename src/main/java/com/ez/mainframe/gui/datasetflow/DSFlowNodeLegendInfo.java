/*
 * Gives the data set and step nodes of the dataset flow graph their legend label, colour and icon.
 * The same icon path serves as both the legend image and the colour box. forDatasetType picks the
 * entry for a data set from its type text.
 */
package com.ez.mainframe.gui.datasetflow;

import com.ez.workspace.analysis.graph.model.IGraphNodeLegendInfo;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;

/**
 * Node kinds of the dataset flow graph, as shown in its legend.
 */
public enum DSFlowNodeLegendInfo implements IGraphNodeLegendInfo {

	DATASET("Dataset", TSEColor.darkGreen, "icons/legend/dsflow_dataset.png"),
	VSAM("VSAM cluster", TSEColor.blue, "icons/legend/dsflow_vsam.png"),
	GDG("GDG", TSEColor.gray, "icons/legend/dsflow_gdg.png"),
	JCL_STEP("JCL step", TSEColor.darkRed, "icons/legend/dsflow_step.png");

	private final String legendLabel;
	private final TSEColor tseColor;
	private final String imagePath;

	DSFlowNodeLegendInfo(String legendLabel, TSEColor tseColor, String imagePath) {
		this.legendLabel = legendLabel;
		this.tseColor = tseColor;
		this.imagePath = imagePath;
	}

	/**
	 * @param dsType the data set vertex property dsType (SEQ, PDS, VSAM, GDG or null)
	 */
	public static DSFlowNodeLegendInfo forDatasetType(String dsType) {
		// The match is case-sensitive: "vsam", SEQ, PDS, null and any other text all fall back to
		// DATASET. JCL_STEP is never returned here.
		if ("VSAM".equals(dsType)) {
			return VSAM;
		}
		if ("GDG".equals(dsType)) {
			return GDG;
		}
		return DATASET;
	}

	@Override
	public String getLegendLabel() {
		return legendLabel;
	}

	@Override
	public TSEColor getTSEColor() {
		return tseColor;
	}

	@Override
	public Class<?> getNodeTypeClass() {
		// No node class is tied to these legend entries.
		return null;
	}

	@Override
	public String getLegendImagePath() {
		return imagePath;
	}

	@Override
	public String getColorboxImagePath() {
		return imagePath;
	}
}

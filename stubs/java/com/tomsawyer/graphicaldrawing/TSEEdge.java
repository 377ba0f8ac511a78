// Stand-in for the graph-drawing library: an edge with labels, tooltip and selected state; its look is not kept.
package com.tomsawyer.graphicaldrawing;

import java.util.ArrayList;
import java.util.List;

import com.tomsawyer.drawing.TSDEdge;
import com.tomsawyer.drawing.TSDGraph;
import com.tomsawyer.drawing.TSEdgeLabel;
import com.tomsawyer.graph.TSNode;
import com.tomsawyer.graphicaldrawing.ui.simple.TSECurvedEdgeUI;

public class TSEEdge extends TSDEdge {

	private final List<TSEdgeLabel> labels = new ArrayList<>();
	private String tooltipText = "";
	private boolean selected;

	TSEEdge(TSDGraph ownerGraph, TSNode sourceNode, TSNode targetNode) {
		super(ownerGraph, sourceNode, targetNode);
	}

	public TSEdgeLabel addLabel() {
		TSEdgeLabel label = new TSEdgeLabel();
		labels.add(label);
		return label;
	}

	public List getLabels() {
		return new ArrayList<>(labels);
	}

	public void setTooltipText(String tooltipText) {
		this.tooltipText = tooltipText;
	}

	public String getTooltipText() {
		return tooltipText;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * The look is dropped here, while the library's edge keeps the UI it is given and draws with
	 * it.
	 */
	public void setUI(TSECurvedEdgeUI ui) {
	}

	public void setSourceConnector(TSEConnector connector) {
	}
}

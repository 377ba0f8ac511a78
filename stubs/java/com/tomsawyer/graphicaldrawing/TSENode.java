// Stand-in for the graph-drawing library: a node with tooltip, child graph, expanded state and plain geometry.
package com.tomsawyer.graphicaldrawing;

import com.tomsawyer.drawing.TSDGraph;
import com.tomsawyer.drawing.geometry.shared.TSConstSize;
import com.tomsawyer.graph.TSNode;

public class TSENode extends TSNode {

	private String tooltipText;
	private TSEGraph childGraph;
	private boolean expanded;
	private boolean selected;
	private double width;
	private double height;
	private double centerY;

	TSENode(TSDGraph ownerGraph) {
		super(ownerGraph);
	}

	public void setTooltipText(String tooltipText) {
		this.tooltipText = tooltipText;
	}

	public String getTooltipText() {
		return tooltipText;
	}

	public void setChildGraph(TSEGraph childGraph) {
		this.childGraph = childGraph;
		childGraph.parentNode = this;
	}

	public TSEGraph getChildGraph() {
		return childGraph;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public TSConstSize getSize() {
		return new TSConstSize(width, height);
	}

	public void setSize(TSConstSize size) {
		width = size.getWidth();
		height = size.getHeight();
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	/**
	 * Only y is kept here and x is dropped, whereas the library's setCenter moves the node to both
	 * coordinates.
	 */
	public void setCenter(double x, double y) {
		centerY = y;
	}

	public void setCenterY(double y) {
		centerY = y;
	}

	public double getCenterY() {
		return centerY;
	}

	/**
	 * Ignored here; the library records the node's resizability.
	 */
	public void setResizability(int resizability) {
	}

	public TSEConnector addConnector() {
		return new TSEConnector();
	}
}

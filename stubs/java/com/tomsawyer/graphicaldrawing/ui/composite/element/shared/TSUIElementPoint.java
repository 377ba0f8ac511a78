// Stand-in for the graph-drawing library: a point of a composite node look, as plain data.
package com.tomsawyer.graphicaldrawing.ui.composite.element.shared;

public class TSUIElementPoint {

	private final double x;
	private final double xOffset;
	private final double y;
	private final double yOffset;

	public TSUIElementPoint(double x, double xOffset, double y, double yOffset) {
		this.x = x;
		this.xOffset = xOffset;
		this.y = y;
		this.yOffset = yOffset;
	}
}

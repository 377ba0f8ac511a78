// Stand-in for the graph-drawing library: a point of a composite node look; nothing is drawn.
package com.tomsawyer.graphicaldrawing.ui.composite.element.shared;

public class TSUIElementPoint {

	public TSUIElementPoint(double x, double xOffset, double y, double yOffset) {
	}
}

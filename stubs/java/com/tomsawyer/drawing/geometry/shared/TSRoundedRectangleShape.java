// Stand-in for the graph-drawing library: a node shape; nothing is drawn.
package com.tomsawyer.drawing.geometry.shared;

public class TSRoundedRectangleShape {

	public TSRoundedRectangleShape(double radius, boolean proportional) {
	}
}

// Stand-in for the graph-drawing library: a node shape; nothing is drawn.
package com.tomsawyer.drawing.geometry.shared;

public class TSPolygonShape {

	public static TSPolygonShape getInstance(String name) {
		return new TSPolygonShape();
	}
}

// Stand-in for the graph-drawing library: an edge connector; its position is not kept.
package com.tomsawyer.graphicaldrawing;

public class TSEConnector {

	public void setProportionalXOffset(double offset) {
	}

	public void setProportionalYOffset(double offset) {
	}
}

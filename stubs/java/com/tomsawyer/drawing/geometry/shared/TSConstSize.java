// Stand-in for the graph-drawing library: a width and height.
package com.tomsawyer.drawing.geometry.shared;

public class TSConstSize {

	private final double width;
	private final double height;

	public TSConstSize(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}
}

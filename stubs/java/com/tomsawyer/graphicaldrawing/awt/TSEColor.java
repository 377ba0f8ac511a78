// Stand-in for the graph-drawing library: a colour value.
package com.tomsawyer.graphicaldrawing.awt;

public class TSEColor {

	public static final TSEColor black = new TSEColor(0, 0, 0);
	public static final TSEColor white = new TSEColor(255, 255, 255);
	public static final TSEColor blue = new TSEColor(0, 0, 255);
	public static final TSEColor red = new TSEColor(255, 0, 0);
	public static final TSEColor gray = new TSEColor(128, 128, 128);
	public static final TSEColor darkRed = new TSEColor(139, 0, 0);
	public static final TSEColor darkGreen = new TSEColor(0, 100, 0);

	private final int r;
	private final int g;
	private final int b;

	public TSEColor(int r, int g, int b) {
		this.r = r;
		this.g = g;
		this.b = b;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TSEColor c && c.r == r && c.g == g && c.b == b;
	}

	@Override
	public int hashCode() {
		return (r << 16) | (g << 8) | b;
	}

	@Override
	public String toString() {
		return "TSEColor[r=" + r + ",g=" + g + ",b=" + b + "]";
	}
}

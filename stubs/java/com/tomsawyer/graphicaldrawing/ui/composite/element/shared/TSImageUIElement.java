// Stand-in for the graph-drawing library: an image element of a composite node look, as plain data.
package com.tomsawyer.graphicaldrawing.ui.composite.element.shared;

public class TSImageUIElement {

	private final String name;
	private final TSUIElementPoint topLeft;
	private final TSUIElementPoint bottomRight;

	public TSImageUIElement(String name, TSUIElementPoint topLeft, TSUIElementPoint bottomRight) {
		this.name = name;
		this.topLeft = topLeft;
		this.bottomRight = bottomRight;
	}
}

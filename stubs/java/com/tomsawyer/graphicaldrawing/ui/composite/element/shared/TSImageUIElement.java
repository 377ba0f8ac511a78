// Stand-in for the graph-drawing library: an image element of a composite node look; nothing is drawn.
package com.tomsawyer.graphicaldrawing.ui.composite.element.shared;

public class TSImageUIElement {

	public TSImageUIElement(String name, TSUIElementPoint topLeft, TSUIElementPoint bottomRight) {
	}
}

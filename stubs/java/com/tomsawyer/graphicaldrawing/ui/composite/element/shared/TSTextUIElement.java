// Stand-in for the graph-drawing library: a text element of a composite node look; nothing is drawn.
package com.tomsawyer.graphicaldrawing.ui.composite.element.shared;

public class TSTextUIElement {

	public void setText(String text) {
	}

	public void setName(String name) {
	}
}

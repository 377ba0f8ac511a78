// Stand-in for the graph-drawing library: an element of a composite node look that splits it in two; nothing is drawn.
package com.tomsawyer.graphicaldrawing.ui.composite.element.shared;

public class TSSplitterUIElement {

	public TSSplitterUIElement(String name, Object first, Object second) {
	}
}

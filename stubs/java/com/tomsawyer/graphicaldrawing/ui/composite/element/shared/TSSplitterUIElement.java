// Stand-in for the graph-drawing library: an element of a composite node look that splits it in two, as plain data.
package com.tomsawyer.graphicaldrawing.ui.composite.element.shared;

public class TSSplitterUIElement {

	private final String name;
	private final Object first;
	private final Object second;

	public TSSplitterUIElement(String name, Object first, Object second) {
		this.name = name;
		this.first = first;
		this.second = second;
	}
}

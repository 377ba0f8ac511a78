// Stand-in for the graph-drawing library: a text element of a composite node look, as plain data.
package com.tomsawyer.graphicaldrawing.ui.composite.element.shared;

public class TSTextUIElement {

	private String text;
	private String name;

	public void setText(String text) {
		this.text = text;
	}

	public void setName(String name) {
		this.name = name;
	}
}

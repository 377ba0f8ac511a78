// Stand-in for the graph-drawing library: an edge label holding its name.
package com.tomsawyer.drawing;

public class TSEdgeLabel {

	private Object name;

	public void setName(Object name) {
		this.name = name;
	}

	public Object getName() {
		return name;
	}
}

// Stand-in for the graph-drawing library: a named property value of an edge look; nothing is drawn.
package com.tomsawyer.util.shared;

public class TSProperty {

	public TSProperty(String name, Object value) {
	}
}

// Stand-in for the graph-drawing library: a named property value.
package com.tomsawyer.util.shared;

public class TSProperty {

	private final String name;
	private final Object value;

	public TSProperty(String name, Object value) {
		this.name = name;
		this.value = value;
	}
}

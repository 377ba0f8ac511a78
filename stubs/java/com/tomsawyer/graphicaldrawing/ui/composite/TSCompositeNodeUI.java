// Stand-in for the graph-drawing library: a composite node look kept as plain data; nothing is drawn.
package com.tomsawyer.graphicaldrawing.ui.composite;

import java.util.HashMap;
import java.util.Map;

public class TSCompositeNodeUI {

	private final Map<Object, Map<String, Object>> properties = new HashMap<>();

	/** The object holding the element properties: the node look itself. */
	public TSCompositeNodeUI getStyle() {
		return this;
	}

	public void setProperty(Object element, String key, Object value) {
		properties.computeIfAbsent(element, e -> new HashMap<>()).put(key, value);
	}
}

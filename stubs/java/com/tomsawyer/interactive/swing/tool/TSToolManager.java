// Stand-in for the graph-drawing library: the tools of a canvas by name (no mouse events reach a default tool here).
package com.tomsawyer.interactive.swing.tool;

import java.util.HashMap;
import java.util.Map;

public class TSToolManager {

	private final Map<String, TSTool> tools = new HashMap<>();

	public void register(String name, TSTool tool) {
		tools.put(name, tool);
	}

	public TSTool getTool(String name) {
		return tools.get(name);
	}

	public void setDefaultTool(TSTool tool) {
	}
}

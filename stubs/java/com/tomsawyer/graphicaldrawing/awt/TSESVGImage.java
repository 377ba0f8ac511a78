// Stand-in for the graph-drawing library: an SVG image; nothing is rendered.
package com.tomsawyer.graphicaldrawing.awt;

public class TSESVGImage {

	private static boolean initialized;

	public static boolean isBatikInitialized() {
		return initialized;
	}

	public static void initBatik() {
		initialized = true;
	}
}

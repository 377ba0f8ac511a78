// Stand-in for the graph-drawing library: a curved edge look; nothing is drawn.
package com.tomsawyer.graphicaldrawing.ui.simple;

import com.tomsawyer.graphicaldrawing.awt.TSEColor;
import com.tomsawyer.util.shared.TSProperty;

public class TSECurvedEdgeUI {

	public void setProperty(TSProperty property) {
	}

	public void setLineStyle(int style) {
	}

	public void setLineColor(TSEColor color) {
	}
}

// Stand-in for the graph-drawing library: interactive preferences; none is kept.
package com.tomsawyer.interactive;

public class TSInteractivePreferenceTailor {

	public TSInteractivePreferenceTailor(Object preferenceData) {
	}

	public void setThreadedLayout(boolean b) {
	}

	public void setShowLayoutProgress(boolean b) {
	}

	public void setDrawingFitToCanvas() {
	}
}

package com.ez.workspace.analysis.graph.gui;

import org.eclipse.swt.widgets.Composite;

/**
 * Builds a part of the graph view (the legend) beside the graph.
 */
public interface ComponentBuilderInterface {

	/**
	 * The returned composite is placed in the job's two-column root and given its layout data
	 * there.
	 */
	Composite buildComponent(Composite parent);

	/**
	 * @return the share (percent) of the width left to the graph
	 */
	int getPercent();
}

package com.ez.mainframe.filters;

import com.ez.workspace.analysis.AbstractAnalysis;

/**
 * Completes an analysis' context before it runs, usually through a wizard.
 */
public abstract class InputsFilter {

	/**
	 * Opens the filter's wizard on the UI thread and writes the user's choices into the analysis context.
	 *
	 * @return true when the user pressed Finish and the context was written; false when cancelled
	 */
	public abstract boolean execute(AbstractAnalysis analysis);
}

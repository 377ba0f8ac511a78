package com.ez.workspace.analysis;

import java.util.List;

/**
 * An analysis as the workspace hands it out: given its inputs, then executed.
 */
public interface EZAnalysis {

	@SuppressWarnings("rawtypes")
	void setInputs(List inputs);

	void addContextValue(String key, Object value);

	/**
	 * Runs on the inputs given to setInputs before it.
	 */
	void execute();
}

package com.ez.workspace.analysis.filters;

import java.util.Collection;
import java.util.Properties;

/**
 * Decides whether an analysis is offered for the selected inputs.
 */
public interface EZInputParamFilter {

	/**
	 * Only called with a non-empty selection whose inputs all match the analysis's input types.
	 */
	@SuppressWarnings("rawtypes")
	boolean checkAnalysisAvailability(Collection inputs);

	/**
	 * @param parameters the filter's parameters from the analysis declaration
	 */
	void setParameters(Properties parameters);
}

/*
 * Decides whether the API call graph analysis is offered for a selection:
 * checkAnalysisAvailability accepts only a non-empty collection in which every element is a
 * CatalogAPIInputType.
 */
package com.ez.graphs.viewer.callgraph.api;

import com.ez.internal.analysis.config.inputs.CatalogAPIInputType;
import com.ez.workspace.analysis.filters.EZInputParamFilter;

import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

/**
 * API Callgraph input filter definition.
 * 
 */
public class APICallgraphFilter implements EZInputParamFilter {
	/** legal text */
	public static final String COPYRIGHT =
		"Licensed Materials - Property of IBM\n" + //$NON-NLS-1$
			"5737-B16\n" + //$NON-NLS-1$
			"© Copyright IBM Corp. 2003, 2017.\n" + //$NON-NLS-1$
			"US Government Users Restricted Rights - Use, duplication or disclosure\n" + //$NON-NLS-1$
			"restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$



	public boolean checkAnalysisAvailability(
		Collection inputs) {

		boolean ret = false;

		// The count check runs first, so checkInputs never receives a null collection.
		if (checkInputsCount(inputs)) {
						
			ret = checkInputs(inputs);
		}
		return ret;
		
	}

	private boolean checkInputs(
		Collection inputs) {

		boolean ret;
		ret = true;
		Iterator it = inputs.iterator();
		// The loop stops at the first element of another type; for [api, other, api] it returns
		// false after the second element.
		while (it.hasNext() && ret) {
			Object inpObj = it.next();
			if (!(inpObj instanceof CatalogAPIInputType)) {
				ret = false;
			}
		}
		return ret;
	}

	private boolean checkInputsCount(
		Collection inputs) {
		boolean ret = false;
		if (inputs != null && inputs.size() > 0) {
				ret = true;
		}
		return ret;
	}



	/**
	 * No parameters are used, so this call has no effect.
	 */
	public void setParameters(
		Properties parameters) {
		
	}

}

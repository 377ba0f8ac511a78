package com.ez.graphs.viewer.odb.analysis.inputs;

import com.ez.internal.analysis.config.inputs.EZObjectType;

/**
 * Input of the program level impact analysis, made from a selection in the previous impact graph.
 */
public class EZImpactPrgLvlInputType extends EZObjectType {

	/**
	 * Adds no fields of its own beyond what EZObjectType holds.
	 */
	public EZImpactPrgLvlInputType() {
	}

}

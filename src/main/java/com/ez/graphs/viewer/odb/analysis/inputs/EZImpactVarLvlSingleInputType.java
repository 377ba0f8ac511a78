package com.ez.graphs.viewer.odb.analysis.inputs;

import com.ez.internal.analysis.config.inputs.EZObjectType;

/**
 * Input of the single path impact analysis, made from a selection in the previous impact graph.
 */
public class EZImpactVarLvlSingleInputType extends EZObjectType {

	/**
	 * Adds no fields of its own beyond what EZObjectType holds.
	 */
	public EZImpactVarLvlSingleInputType() {
	}

}

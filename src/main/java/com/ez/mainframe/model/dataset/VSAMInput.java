package com.ez.mainframe.model.dataset;

import com.ez.common.model.BaseResourceInput;

/** A data set chosen as input of the data set flow, known by its name. */
public class VSAMInput extends BaseResourceInput {

	public VSAMInput(String datasetName) {
		super(datasetName);
	}

	/**
	 * Only the name; MultipleVSAMInput adds the member.
	 */
	public String getListableName() {
		return getName();
	}

	@Override
	public String getTypeText() {
		return "Dataset";
	}
}

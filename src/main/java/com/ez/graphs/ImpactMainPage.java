package com.ez.graphs;

import com.ez.mainframe.gui.wizard.InputsWithSettingsPage;

/**
 * The graph settings alone (direction, level limit, resources), for analyses whose inputs are already chosen.
 */
public class ImpactMainPage extends InputsWithSettingsPage {

	public ImpactMainPage(String pageName, boolean withDirectionSettings, boolean withLimit, boolean withResourceOption) {
		super(pageName, withDirectionSettings, withLimit, withResourceOption);
	}

	@Override
	protected boolean withInputs() {
		// The page shows only the settings the constructor flags select.
		return false;
	}
}

/*
 * Builds a one-page settings wizard for the call graph, using the window title passed in.
 * Constructor flags switch the page's direction and resource options, and both flags default to
 * true.
 */
package com.ez.graphs.viewer.callgraph.programcallgraph;

import com.ez.graphs.ImpactMainPage;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.mainframe.gui.filters.ProjectInputsFilter;
import com.ez.report.application.ui.wizard.PrepareReportWizard;

public class ProgramCallGraphSettingsFilter extends ProjectInputsFilter {

	private boolean withDirectionSettings = true;
	private boolean withResourceOption = true;
	private String wizardName = null;

	public ProgramCallGraphSettingsFilter(String wizardName, boolean withDirectionSettings) {
		this.wizardName = wizardName;
		this.withDirectionSettings = withDirectionSettings;
	}

	/**
	 * Delegates to the two-argument constructor and then overrides the resource option, which
	 * otherwise stays true.
	 */
	public ProgramCallGraphSettingsFilter(String wizardName, boolean withDirectionSettings, boolean withResourceOption) {
		this(wizardName, withDirectionSettings);
		this.withResourceOption = withResourceOption;
	}

	protected PrepareReportWizard getWizard() {

		PrepareReportWizard wizard = new PrepareReportWizard();
		wizard.setWindowTitle(wizardName);

		String title = Messages.getString(ProgramCallGraphSettingsFilter.class, "page.title");
		String description = Messages.getString(ProgramCallGraphSettingsFilter.class, "page.description");

		// The second and fourth arguments come from the constructor flags, and the third is always
		// true.
		ImpactMainPage settingsPage = new ImpactMainPage("programs page", withDirectionSettings, true,
				withResourceOption);
		settingsPage.setTitle(title);
		settingsPage.setDescription(description);
		wizard.addPage(settingsPage);

		return wizard;
	}
}

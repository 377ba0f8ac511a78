/*
 * Builds the wizard in which the user picks the project for an API call graph, and copies the
 * answers into the analysis context. getWizard assembles one SelectProjectPage fed by
 * PrjsCollector. After the wizard, processWizardData stores the chosen project's name, ProjectInfo
 * and environment settings, then the level-limit values the page wrote into the wizard, and a
 * fixed forward direction. APICallgraphAnalysis.equals later compares several of these keys.
 */
package com.ez.graphs.viewer.callgraph.api;

import com.ez.analysis.base.projects.service.IProjectsService;
import com.ez.gdb.core.utils.ConnectionUtils;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.internal.utils.ServiceUtils;
import com.ez.mainframe.gui.filters.AbstractProjectInputsFilter;
import com.ez.mainframe.model.Direction;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.report.application.ui.wizard.PrepareReportWizard;
import com.ez.workspace.analysis.AbstractAnalysis;

import java.util.List;

/**
 * API Call Graph Inputs filter.
 * 
 * 
 */
public class APICallgraphInputsFilter extends AbstractProjectInputsFilter {

	/** legal text */
	public static final String COPYRIGHT =
		"Licensed Materials - Property of IBM\n" + //$NON-NLS-1$
			"5737-B16\n" + //$NON-NLS-1$
			"© Copyright IBM Corp. 2003, 2017.\n" + //$NON-NLS-1$
			"US Government Users Restricted Rights - Use, duplication or disclosure\n" + //$NON-NLS-1$
			"restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	@Override
	protected PrepareReportWizard getWizard() {
		
		PrepareReportWizard wizard = null;
		if (wizard == null) {
			wizard = new PrepareReportWizard();
			String wizardName = Messages.getString(APICallgraphInputsFilter.class,"wizard.title"); //$NON-NLS-1$
			wizard.setWindowTitle(wizardName);
	
			// The page is built with filters off, and its collector lists the projects to choose
			// from.
			SelectProjectPage selectProjsPage = new SelectProjectPage("programs page", false); //$NON-NLS-1$

			selectProjsPage.setResourcesCollector(new PrjsCollector());
			selectProjsPage.setLeftGroupLabel(Messages.getString(APICallgraphInputsFilter.class,"available.projects.label")); //$NON-NLS-1$
			selectProjsPage.setTitle(Messages.getString(APICallgraphInputsFilter.class,"page.title")); //$NON-NLS-1$
			selectProjsPage.setDescription(Messages.getString(APICallgraphInputsFilter.class,"page.description")); //$NON-NLS-1$
			selectProjsPage.setErrMsgNoResource(Messages.getString(APICallgraphInputsFilter.class,"err.message")); //$NON-NLS-1$

			wizard.addPage(selectProjsPage);
		}
		return wizard;
	}

	@Override
	protected void processWizardData(
		PrepareReportWizard wizard,
		AbstractAnalysis analysis) throws Exception {
		// Project data is stored first; the limit keys are copied as the page left them, so the
		// limit number is null when limiting is off or the text is not an integer.
		preparePrjsData(wizard, analysis);
		
		String key = "is graph limited"; //$NON-NLS-1$
		analysis.addContextValue(key, wizard.getValue(key));
		
		key = "limit number for graph levels"; //$NON-NLS-1$
		
		analysis.addContextValue(key, wizard.getValue(key));
		
		// The direction is always forward here, whatever was chosen in the wizard.
		analysis.addContextValue("graph direction: forward or backward or both", Direction.FORWARD); //$NON-NLS-1$
	}

	/**
	 * prepare the project name to be used as input for internal analysis control
	 */
	private void preparePrjsData(
		PrepareReportWizard wizard,
		AbstractAnalysis analysis) {

		// Only the first selected project is used; an empty selection fails at the get(0) call.
		List<ProjectInputGUI> prjs = (List<ProjectInputGUI>) wizard.getValue("selected resources"); //$NON-NLS-1$

		
		String prjName = prjs.get(0).getObject().getName();
		analysis.addContextValue("input_project_names", prjName); //$NON-NLS-1$
		
		ProjectInfo pi = null;
		
		IProjectsService service =
			ServiceUtils.getService(IProjectsService.class);
		List<ProjectInfo> projects = service.getProjects();
		// Projects are matched by exact name; when none matches, PROJECT_INFO is stored as null.
		for (ProjectInfo pInfo : projects) {
			if (pi != null) {
				break;
			}
			if (pInfo.getName().equals(prjName)) {
				pi = pInfo;
				break;
			}
		}
		
		analysis.addContextValue("PROJECT_INFO", pi); //$NON-NLS-1$

		// Environment settings are looked up by the same project name.
		analysis.addContextValue("env", ConnectionUtils.getODBSettings(prjName)); //$NON-NLS-1$
	}
}

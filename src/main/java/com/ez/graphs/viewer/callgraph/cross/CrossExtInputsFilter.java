/*
 * Lets the user pick projects in a single-page wizard and turns the choice into analysis inputs.
 * getWizard builds a multi-selection page whose list comes from PrjsCollector. processWizardData
 * then resolves the chosen names to ProjectInfo objects and stores both the objects and the names
 * in the context. CrossExtGraphModel.loadGraph later reads those names back.
 */
package com.ez.graphs.viewer.callgraph.cross;

import com.ez.analysis.base.projects.service.IProjectsService;
import com.ez.graphs.viewer.callgraph.api.PrjsCollector;
import com.ez.graphs.viewer.callgraph.api.ProjectInputGUI;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.internal.utils.ServiceUtils;
import com.ez.mainframe.gui.filters.AbstractProjectInputsFilter;
import com.ez.mainframe.gui.wizard.MultiSelectionPage;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.report.application.ui.wizard.PrepareReportWizard;
import com.ez.workspace.analysis.AbstractAnalysis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *
 * Filter for user exit from project
 *
 */
public class CrossExtInputsFilter extends AbstractProjectInputsFilter {

  @SuppressWarnings("unchecked")
  @Override
  protected PrepareReportWizard getWizard() {
    PrepareReportWizard wizard;
    String wizardName;

    wizard = new PrepareReportWizard();
    wizardName = Messages.getString(CrossExtInputsFilter.class, "wizard.title"); //$NON-NLS-1$
    wizard.setWindowTitle(wizardName);

    // The page key also names the page that processWizardData reads "selected resources" from.
    MultiSelectionPage<ProjectInputGUI> selectProjsPage = new MultiSelectionPage<ProjectInputGUI>("programs page", false);
    selectProjsPage.setResourcesCollector(new PrjsCollector());
    selectProjsPage.setLeftGroupLabel(Messages.getString(CrossExtInputsFilter.class, "available.projects.label")); //$NON-NLS-1$
    selectProjsPage.setTitle(Messages.getString(CrossExtInputsFilter.class, "page.title")); //$NON-NLS-1$
    selectProjsPage.setDescription(Messages.getString(CrossExtInputsFilter.class, "page.description")); //$NON-NLS-1$
    selectProjsPage.setErrMsgNoResource(Messages.getString(CrossExtInputsFilter.class, "err.message")); //$NON-NLS-1$

    wizard.addPage(selectProjsPage);

    return wizard;
  }

  @Override
  protected void processWizardData(PrepareReportWizard wizard, AbstractAnalysis analysis) throws Exception {
    preparePrjsData(wizard, analysis);
  }

  @SuppressWarnings("unchecked")
  protected void preparePrjsData(PrepareReportWizard wizard, AbstractAnalysis analysis) {

    // Names are collected into a set, so duplicate selections count once.
    List<ProjectInputGUI> prjs = (List<ProjectInputGUI>) wizard.getValue("selected resources"); //$NON-NLS-1$
    Set<String> prjNames = new HashSet<String>();
    for (ProjectInputGUI prjInput : prjs) {
      prjNames.add(prjInput.getListableName());
    }

    IProjectsService service = ServiceUtils.getService(IProjectsService.class);
    List<ProjectInfo> projects = service.getProjects();
    List<ProjectInfo> selPrjs = new ArrayList<ProjectInfo>();
    // Scans all known projects and stops once every selected name has a match; for example, with 2
    // selected names it stops at the second match, and an unmatched name makes it scan to the end.
    for (ProjectInfo pInfo : projects) {
      if (prjNames.contains(pInfo.getName()))
        selPrjs.add(pInfo);
      if (selPrjs.size() == prjNames.size())
        break;
    }

    // "input_project_names" is what CrossExtGraphModel publishes as "markPrjAsInput".
    analysis.addContextValue("input_list", selPrjs); //$NON-NLS-1$
    analysis.addContextValue("input_project_names", prjNames); //$NON-NLS-1$
  }

}

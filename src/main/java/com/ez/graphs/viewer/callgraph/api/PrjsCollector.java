/*
 * Supplies the selectable projects for the project page. The names of all projects from the
 * projects service are passed through GdbFilterUtils.checkDefinition, and each surviving name
 * becomes a ProjectInputGUI. When the service is missing, has no projects, or the filter returns
 * null, the method logs and returns an empty list instead of null.
 */
package com.ez.graphs.viewer.callgraph.api;

import com.ez.analysis.base.projects.service.IProjectsService;
import com.ez.gdb.core.analysis.GdbFilterUtils;
import com.ez.internal.utils.ServiceUtils;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.report.application.ui.collectors.ResourcesCollector;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrjsCollector implements ResourcesCollector {

	/** legal text */
	public static final String COPYRIGHT =
		"Licensed Materials - Property of IBM\n" + //$NON-NLS-1$
			"5737-B16\n" + //$NON-NLS-1$
			"© Copyright IBM Corp. 2003, 2019.\n" + //$NON-NLS-1$
			"US Government Users Restricted Rights - Use, duplication or disclosure\n" + //$NON-NLS-1$
			"restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$



	private static final Logger L = LoggerFactory.getLogger(PrjsCollector.class);
	/** 
	 * list of input projects
	 */
	@Override
	public List collect(
		boolean useFilters,
		Set apps,
		String prjName,
		IProgressMonitor pMonitor) throws Exception {

		/** obtain list of projects */
		List<ProjectInputGUI> prjs = new ArrayList<>();
		IProjectsService prjServs = ServiceUtils.getService(IProjectsService.class);
		if (prjServs != null) {
			List<ProjectInfo> allProjects = prjServs.getProjects();
			if (allProjects != null && !allProjects.isEmpty()) {
				List<String> projects = new ArrayList<>();
				for (ProjectInfo pinfo : allProjects) {
					projects.add(pinfo.getName());
				}
				
				// Only names returned by the filter are offered; for example, five projects of
				// which two pass give two entries. A null result is logged as a likely service
				// failure, an empty one as no matches.
				List<String> filtered = GdbFilterUtils.checkDefinition(projects);
				if (filtered != null) {
					for (String name : filtered) {
						prjs.add(new ProjectInputGUI(new ProjectInputGUI.ProjectInput(name)));
					}
					if (filtered.isEmpty()) {
						L.warn("no projects filtered from GraphDB filter!"); //$NON-NLS-1$
					}
				}
				else {
					L.warn("no projects filtered from GraphDB filter; most probaly your ODB service it's not working!"); //$NON-NLS-1$
				}
			}
			else {
				L.warn("no projects found!"); //$NON-NLS-1$
			}
		}
		else {
			L.error("cannot access projects service"); //$NON-NLS-1$
		}
		return prjs;
	}

	@Override
	public List getAvailableImages() {
		// No images are supplied for the listed projects.
		return null;
	}

}

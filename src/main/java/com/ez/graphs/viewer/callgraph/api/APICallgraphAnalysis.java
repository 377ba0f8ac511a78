/*
 * Defines the API call graph analysis and the context values that configure it. setInputs turns
 * catalog API inputs and a workspace preference into context values, the filter from
 * getInputsFilter runs a project-selection wizard that adds more, and getJob hands a cached
 * CallGraphJob this analysis to run. addContextValue replaces a null "projects" value with the
 * sorted list from the projects service. equals compares the settings written by these steps, so
 * two analyses with the same project, limits, resource options and other-project flag count as
 * equal.
 */
package com.ez.graphs.viewer.callgraph.api;

import com.ez.analysis.base.projects.service.IProjectsService;
import com.ez.graphs.MainframeGraphAnalysis;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.graphs.viewer.callgraph.programcallgraph.CallGraphJob;
import com.ez.internal.analysis.AnalysisType;
import com.ez.internal.analysis.config.inputs.CatalogAPIInputType;
import com.ez.internal.id.EZEntityID;
import com.ez.internal.utils.ServiceUtils;
import com.ez.mainframe.filters.InputsFilter;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.analysis.AbstractAnalysis;
import com.ez.workspace.analysis.job.AbstractAnalysisJob;
import com.ez.workspace.model.EZWorkspace;
import com.ez.workspace.model.segments.AnalysisIDSegment;
import com.ez.workspace.preferences.WorkspacePrefUtils;
import com.ibm.ez.analysis.api.model.CatalogAPISg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * API Callgraph analysis definition.
 * 
 */
public class APICallgraphAnalysis extends MainframeGraphAnalysis {
	/** legal text */
	public static final String COPYRIGHT =
		"Licensed Materials - Property of IBM\n" + //$NON-NLS-1$
			"5737-B16\n" + //$NON-NLS-1$
			"© Copyright IBM Corp. 2003, 2024.\n" + //$NON-NLS-1$
			"US Government Users Restricted Rights - Use, duplication or disclosure\n" + //$NON-NLS-1$
			"restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$


	private static final Logger L = LoggerFactory.getLogger(APICallgraphAnalysis.class);

	/**
	 * Filled on the first getJob call and reused afterwards, so later calls only rebind the job's
	 * analysis.
	 */
	CallGraphJob job;
	@Override
	protected AbstractAnalysisJob getJob(
		final EZEntityID id) {
		if (job == null) {
			EZWorkspace wk = EZWorkspace.getInstance();
			// The cast lets the workspace's job type be narrowed to
			// CallGraphJob; a job of another class fails here with ClassCastException.
			job = (CallGraphJob) wk.getJob(id, CallGraphJob.class);
		}
		// Rebinding on every call, not only when the job is first looked up, keeps the cached job
		// pointing at this analysis.
		job.setAnalysis(this);
		return job;
	}

	@Override
	public void setInputs(
		List inputs) {
		
		// Keeps only inputs that are CatalogAPIInputType and whose entity ID carries a
		// CatalogAPISg segment; for example, three inputs where one is another type and one lacks
		// the segment give a one-element list.
		List<EZEntityID> list = new ArrayList<EZEntityID>();

		if (inputs != null) {
			for (Object inpObj : inputs) {
				if (inpObj instanceof CatalogAPIInputType) {
					EZEntityID id = ((CatalogAPIInputType) inpObj).getEntID();
					CatalogAPISg sg = id.getSegment(CatalogAPISg.class);
					if (sg != null) {
						sg.getNode();
						list.add(id);
					}
				}
			}
			// An empty list is not stored, so "input_list" keeps whatever value it had when no
			// input qualifies.
			if (!list.isEmpty()) {
				addContextValue("input_list", list);
			}
		}
		// This flag and the other-project flag are set even when inputs is null.
		addContextValue("API_CALLGRAPH", true);
		
		// The preference is read once, here; equals later compares the stored value, so changing
		// the preference afterwards does not change an analysis already configured.
		Boolean showOtherPrj = WorkspacePrefUtils.getPreferenceStore().getBoolean("showCgOtherPrj");
		addContextValue("continueCG_otherPrj_analysis", showOtherPrj);
	}
 
	@Override
	public void addContextValue(
		String key,
		Object value) {
		// Only a null "projects" value triggers the lookup; a non-null list is passed on as given,
		// unsorted.
		if ("projects".equals(key) && value == null) { //$NON-NLS-1$

			IProjectsService service =
				ServiceUtils.getService(IProjectsService.class);
			if (service == null) {
				L.warn("IProjectsService not found! Cannot load projects list"); //$NON-NLS-1$
				// Returning here leaves "projects" unset instead of storing null.
				return;
			}
			List<ProjectInfo> allProjects = service.getProjects();
			if (allProjects == null || allProjects.isEmpty()) {
				L.warn("null list of projects!"); //$NON-NLS-1$
				return;
			}
			// sort projects only for gui - for equals is needed to save them "as is"
			Collections.sort(allProjects);
			// The list returned by the service is sorted in place before it is stored.
			super.addContextValue(key, allProjects);
		}
		else {
			super.addContextValue(key, value);
		}
	}

	@Override
	protected AnalysisType getAnalysisType() {

		return AnalysisType.EZ_API_CALLGRAPH_ANALYSIS;

	}

	@Override
	public String getLabelType() {
		return Messages.getString(APICallgraphAnalysis.class, "properties.analysisname"); //$NON-NLS-1$
	}

	@Override
	protected EZEntityID makeID() {
		// The ID holds a single AnalysisIDSegment built from this analysis.
		EZEntityID id = new EZEntityID();
		AnalysisIDSegment sg = new AnalysisIDSegment(this);
		id.addSegment(sg);
		return id;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected InputsFilter getInputsFilter() {
		InputsFilter iFilter = null;
		getContextListValue("input_list"); //$NON-NLS-1$
		iFilter =
			new APICallgraphInputsFilter();

		return iFilter;
	}
	
	/*
	 * compare context values for this analysis
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(
		Object obj) {
		// The settings are compared only once super.equals agrees, and the cast below relies on
		// that.
		boolean ret = super.equals(obj);
		if (ret) {
			AbstractAnalysis other = (AbstractAnalysis) obj;
			
			// compare input project
			ProjectInfo pi1 = (ProjectInfo) getContextValue("PROJECT_INFO"); //$NON-NLS-1$
			ProjectInfo pi2 = (ProjectInfo) other.getContextValue("PROJECT_INFO"); //$NON-NLS-1$
			ret = pi1.equals(pi2);
			
			if (ret) { //we are interested in this context value only if we still have to compare 
				Boolean isLimited1 = (Boolean) getContextValue("is graph limited"); //$NON-NLS-1$
				// A missing limit flag counts as false, so an analysis without the value equals
				// one that stores false.
				isLimited1 = isLimited1 == null ? false : isLimited1;
				
				Boolean isLimited2 = (Boolean) other.getContextValue("is graph limited"); //$NON-NLS-1$
				isLimited2 = isLimited2 == null ? false : isLimited2;
								
				if (!isLimited1.equals(isLimited2)) {
					ret = false;
				}

				Boolean limitResources = (Boolean) getContextValue("graph without resources"); //$NON-NLS-1$
				limitResources = limitResources == null ? false : limitResources;
				Boolean otherLimitResources = (Boolean) other.getContextValue("graph without resources");
				otherLimitResources = otherLimitResources == null ? false : otherLimitResources;
				if (!limitResources.equals(otherLimitResources)) {
					ret = false;
				}
				
				// When resources are included, both checked-state maps must exist and their values
				// must print the same; keys are not compared, so {a=true, b=false} matches
				// {c=true, d=false}. A mismatch returns at once and skips the remaining checks.
				if(!limitResources ) {
					//compare selection of resources types
					Map<String, Boolean> checked1 = (Map<String, Boolean>) getContextValue( "graph resources checked or not"); //$NON-NLS-1$
					Map<String, Boolean> checked2 = (Map<String, Boolean>) other.getContextValue("graph resources checked or not"); //$NON-NLS-1$
					if (checked1 == null || checked2 == null || !checked1.values().toString().equals(checked2.values().toString()))
						return false;
				}
				
				// The level counts matter only when both graphs are limited; with limiting off,
				// the stored numbers are null and are ignored.
				if (ret && isLimited1) {
					Integer cgLimitation1 = (Integer) getContextValue("limit number for graph levels"); //$NON-NLS-1$
					
					Integer cgLimitation2 = (Integer) other.getContextValue("limit number for graph levels"); //$NON-NLS-1$
					if (cgLimitation1.intValue() != cgLimitation2.intValue()) {
						ret = false;
					}				
				}
				
				if (ret) {
					// The other-project flags must match exactly; each was stored by setInputs
					// from the preference.
					Boolean showOtherPrj = (Boolean) getContextValue("continueCG_otherPrj_analysis");
					ret = showOtherPrj.equals(other.getContextValue("continueCG_otherPrj_analysis"));
				}
			}
		}
		return ret;
	}
}

/*
 * Sets up the job call graph analysis and hands out a single cached CallGraphJob that is bound
 * back to this analysis each time it is requested. setInputs runs the superclass handling first,
 * then adds the job-graph settings to the analysis context: the other-projects preference, the job
 * flag, the project's ODB settings and a forward direction. getInputsFilter reads the "input_list"
 * context value and picks the wizard filter from it. equals extends the superclass comparison with
 * the graph limit flag, the level limit and the other-projects preference from each context, so
 * two analyses match only if these settings match too.
 */
package com.ez.graphs.viewer.callgraph.jobcg;

import com.ez.gdb.core.utils.ConnectionUtils;
import com.ez.graphs.MainframeGraphAnalysis;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.graphs.viewer.callgraph.programcallgraph.CallGraphJob;
import com.ez.graphs.viewer.callgraph.programcallgraph.ProgramCallGraphInputsFilter;
import com.ez.graphs.viewer.callgraph.programcallgraph.ProgramCallGraphSettingsFilter;
import com.ez.internal.analysis.AnalysisType;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.analysis.config.inputs.EZSourceProjectInputType;
import com.ez.internal.id.EZEntityID;
import com.ez.mainframe.filters.InputsFilter;
import com.ez.mainframe.model.Direction;
import com.ez.workspace.analysis.AbstractAnalysis;
import com.ez.workspace.analysis.job.AbstractAnalysisJob;
import com.ez.workspace.model.EZWorkspace;
import com.ez.workspace.model.segments.AnalysisIDSegment;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;
import com.ez.workspace.preferences.WorkspacePrefUtils;

import java.util.List;

public class JobCallGraphAnalysis extends MainframeGraphAnalysis {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Company\n5737-B16\n\u00a9 Copyright Example Company 2003, 2018.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Company\n\n";

	/**
	 * Cached job, null until the first getJob call; later calls reuse it whatever id they pass.
	 */
	protected CallGraphJob job = null;

	/**
	 * Resolved once when the class loads and shared by both filters built in getInputsFilter.
	 */
	private static final String wizardName = Messages
			.getString(JobCallGraphAnalysis.class, "wizard.title.jobcallgraph");

	/**
	 * Only the first call asks the workspace for a CallGraphJob keyed by id; after that the cached
	 * job is returned and id is ignored.
	 */
	protected AbstractAnalysisJob getJob(EZEntityID id) {
		if (job == null) {
			EZWorkspace wk = EZWorkspace.getInstance();
			job = (CallGraphJob) wk.getJob(id, CallGraphJob.class);
		}
		// Runs on every call, not just on creation, so the returned job always points at this
		// analysis.
		job.setAnalysis(this);
		return job;
	}

	/**
	 * The id holds a single segment made from this analysis.
	 */
	protected EZEntityID makeID() {
		EZEntityID id = new EZEntityID();
		id.addSegment(new AnalysisIDSegment(this));
		return id;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setInputs(List inputs) {
		// The superclass handles the inputs before any context value is read or added below,
		// including the project name.
		super.setInputs(inputs);
		// preference for showing graph nodes from other projects
		Boolean showOtherPrj = WorkspacePrefUtils.getPreferenceStore().getBoolean("showCgOtherPrj");
		addContextValue("continueCG_otherPrj_analysis", showOtherPrj);
		addContextValue("JOB_CALLGRAPH", true);
		String prjName = (String) super.getContextValue("input_project_names");
		// The ODB settings for the project named in the context are stored under "env".
		addContextValue("env", ConnectionUtils.getODBSettings(prjName));
		// Job call graphs are always built in the forward direction.
		addContextValue("graph direction: forward or backward or both", Direction.FORWARD);
	}

	public String getLabelType() {
		return Messages.getString(JobCallGraphAnalysis.class, "properties.labelType");
	}

	protected AnalysisType getAnalysisType() {
		return AnalysisType.EZSOURCE_GDB_JOB_CALLGRAPH_ANALYSIS;
	}

	@SuppressWarnings("unchecked")
	protected InputsFilter getInputsFilter() {
		InputsFilter iFilter = null;
		List inputs = getContextListValue("input_list");
		final String jobPageDesc = Messages.getString(JobCallGraphAnalysis.class, "page.description");

		if (inputs.size() == 1 && (inputs.get(0) instanceof EZSourceProjectInputType)) {
			EZEntityID entID = ((EZObjectType) inputs.get(0)).getEntID();
			EZSourceProjectIDSg prjSg = entID
					.getSegment(EZSourceProjectIDSg.class);

			iFilter = new ProgramCallGraphInputsFilter(prjSg.getProjectInfo(), getAnalysisType(),
					wizardName, jobPageDesc, false);
		} else {
			iFilter = new ProgramCallGraphSettingsFilter(wizardName, false, false);
		}
		return iFilter;
	}

	@Override
	public boolean equals(Object obj) {
		// Starts from the superclass result and then narrows it, e.g. both limited with levels 3
		// and 5 gives false.
		boolean ret = super.equals(obj);
		if (ret) {
			AbstractAnalysis other = (AbstractAnalysis) obj;
			if (ret) {
				Boolean isLimited1 = (Boolean) this.getContextValue("is graph limited");
				// A missing flag counts as false, so an analysis without it equals one with the
				// flag set to false.
				isLimited1 = isLimited1 == null ? false : isLimited1;
				Boolean isLimited2 = (Boolean) other.getContextValue("is graph limited");
				isLimited2 = isLimited2 == null ? false : isLimited2;
				if (!isLimited1.equals(isLimited2)) {
					ret = false;
				}

				// Level counts are compared only when both graphs are limited; unlimited analyses
				// match whatever level value they store.
				if (ret && isLimited1) {
					Integer cgLimitation1 = (Integer) this
							.getContextValue("limit number for graph levels");
					Integer cgLimitation2 = (Integer) other
							.getContextValue("limit number for graph levels");
					if (cgLimitation1.intValue() != cgLimitation2.intValue()) {
						ret = false;
					}
				}
				// compare the preference for showing graph nodes from other projects
				if (ret) {
					Boolean showOtherPrj = (Boolean) this
							.getContextValue("continueCG_otherPrj_analysis");
					ret = showOtherPrj.equals(other
							.getContextValue("continueCG_otherPrj_analysis"));
				}
			}
		}
		return ret;
	}

}

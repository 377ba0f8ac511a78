/*
 * Sets up a program call graph analysis and keeps its options in the analysis context. setInputs
 * adds three context values: the other-project preference flag, a call graph marker and the
 * database settings for the input project names. getInputsFilter then picks a project filter when
 * there is exactly one project input, and a settings filter otherwise. equals compares the graph
 * options stored in each analysis's context. setInputs must have run on this instance before
 * equals is called, because the final comparison calls equals on the stored other-project flag.
 */
package com.ez.graphs.viewer.callgraph.programcallgraph;

import com.ez.gdb.core.utils.ConnectionUtils;
import com.ez.graphs.MainframeGraphAnalysis;
import com.ez.graphs.viewer.callgraph.internal.Messages;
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
import java.util.Map;

public class ProgramCallGraphAnalysis extends MainframeGraphAnalysis {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Sample Vendor\n5737-B16\n\u00a9 Copyright Sample Vendor 2003, 2024\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Sample Vendor.\n\n";
	
	/**
	 * Cached job; it stays null until the first getJob call and is reused after that.
	 */
	protected CallGraphJob job = null;
	
	/**
	 * Only the first call looks the job up in the workspace by id and class, so later ids are
	 * ignored; setAnalysis runs on every call so the cached job always points back at this
	 * analysis.
	 */
	protected AbstractAnalysisJob getJob(EZEntityID id)
	{
		if(job == null)
		{
			EZWorkspace wk = EZWorkspace.getInstance();
			job = (CallGraphJob)wk.getJob(id, CallGraphJob.class);
		}
		job.setAnalysis(this);
		return job;
	}
	
	/**
	 * The ID holds a single analysis segment built from this instance.
	 */
	protected EZEntityID makeID() {
		EZEntityID id = new EZEntityID();
		AnalysisIDSegment sg = new AnalysisIDSegment(this);
		id.addSegment(sg);
		return id;
	}
			
	/**
	 * Resolved once when the class loads; both filters built in getInputsFilter use it as the
	 * wizard title.
	 */
	private static final String wizardName = Messages.getString(ProgramCallGraphAnalysis.class, "wizard.title.progcallgraph");
	
	@Override
	public void setInputs(List inputs) {
		super.setInputs(inputs);
		
		// The preference is copied into the context so that equals can compare it between two
		// analyses.
		Boolean showOtherPrj = WorkspacePrefUtils.getPreferenceStore().getBoolean("showCgOtherPrj");
		addContextValue("continueCG_otherPrj_analysis", showOtherPrj);
		addContextValue("PROGRAM_CALLGRAPH", Boolean.TRUE);
		
		// The project names stored in the context select which database settings are stored under
		// "env".
		String prjName = (String) getContextValue("input_project_names");
		addContextValue("env", ConnectionUtils.getODBSettings(prjName));
	}

	public String getLabelType() {
		return Messages.getString(ProgramCallGraphAnalysis.class, "properties.labelType");
	}
	
	protected AnalysisType getAnalysisType() {
		return AnalysisType.EZSOURCE_GDB_PROGRAM_CALLGRAPH_ANALYSIS;
	}
	
	protected InputsFilter getInputsFilter(){
		InputsFilter filter = null;
		
		// a single project input gets the project filter, anything else the settings filter
		List inputs = getContextListValue("input_list");		
		String prgPageDesc = Messages.getString(ProgramCallGraphAnalysis.class, "page.description");
		
		if(inputs.size() == 1 && inputs.get(0) instanceof EZSourceProjectInputType) {
			
			// The entity ID of the single project input carries the project segment, and that
			// segment supplies the project info for the filter.
			EZEntityID entID = ((EZObjectType)inputs.get(0)).getEntID();
			EZSourceProjectIDSg prjSg = entID.getSegment(EZSourceProjectIDSg.class);
			filter = new ProgramCallGraphInputsFilter(prjSg.getProjectInfo(), getAnalysisType(), wizardName, prgPageDesc);
		} else {			
			// With two or more inputs, or a single input that is not a project, the settings
			// wizard is used with direction settings turned on.
			filter = new ProgramCallGraphSettingsFilter(wizardName, true);			
		}
		
		return filter;
	}

	@Override
	public boolean equals(Object obj) {
		// The graph options are compared only when the base equality already holds.
		boolean ret = super.equals(obj);
		if (!ret)
			return ret;

		AbstractAnalysis other = (AbstractAnalysis) obj;
		// check if the direction has changed
		Direction cgDirection1 = (Direction) getContextValue("graph direction: forward or backward or both");
		// A missing direction counts as BOTH, so an unset direction equals an explicit BOTH.
		cgDirection1 = (cgDirection1 == null) ? Direction.BOTH : cgDirection1;
		Direction cgDirection2 = (Direction) other
				.getContextValue("graph direction: forward or backward or both");
		cgDirection2 = (cgDirection2 == null) ? Direction.BOTH : cgDirection2;

		if (!cgDirection1.equals(cgDirection2)) {
			return false;
		}

		// check if the resource option has changed
		Boolean limitResources = (Boolean) getContextValue("graph without resources");
		// A missing flag counts as false here, and the same holds for the limit flag below.
		limitResources = (limitResources == null) ? false : limitResources;
		Boolean otherLimitResources = (Boolean) other.getContextValue("graph without resources");
		otherLimitResources = (otherLimitResources == null) ? false : otherLimitResources;
		if (!limitResources.equals(otherLimitResources)) {
			return false;
		}

		// check if the resource elements has changed (but only if limitResourcesOption is not set,
		// otherwise don't check the resource elements)
		if (!limitResources) {
			Map<String, Boolean> resources = (Map<String, Boolean>) getContextValue("graph resources checked or not");
			Map<String, Boolean> otherResources = (Map<String, Boolean>) other
					.getContextValue("graph resources checked or not");
			// When resources are not limited, a missing resource map on either side makes the two
			// analyses unequal.
			if (resources == null || otherResources == null)
				return false;

			// Only the checked flags are compared, in map iteration order, and the keys are
			// ignored: {A=true, B=false} and {C=true, D=false} both print "[true, false]" and
			// count as equal.
			String resourcesFlags = resources.values().toString();
			String otherFlags = otherResources.values().toString();
			if (!resourcesFlags.equals(otherFlags)) {
				return false;
			}
		}

		// check if the limit attribute has changed
		Boolean isLimited1 = (Boolean) getContextValue("is graph limited");
		isLimited1 = (isLimited1 == null) ? false : isLimited1;
		Boolean isLimited2 = (Boolean) other.getContextValue("is graph limited");
		isLimited2 = (isLimited2 == null) ? false : isLimited2;
		if (!isLimited1.equals(isLimited2)) {
			return false;
		}

		// Level limits are compared only when both graphs are limited; both must then hold a
		// value.
		if (isLimited1) {
			Integer cgLimitation1 = (Integer) getContextValue("limit number for graph levels");
			Integer cgLimitation2 = (Integer) other.getContextValue("limit number for graph levels");
			if (cgLimitation1.intValue() != cgLimitation2.intValue()) {
				return false;
			}
		}
		// check if from the other project flag has changed
		Boolean showOtherPrj = (Boolean) getContextValue("continueCG_otherPrj_analysis");
		return showOtherPrj.equals(other.getContextValue("continueCG_otherPrj_analysis"));
	}
	
}

/*
 * Sets up a program flow graph analysis. It fetches its job from the workspace once and caches it,
 * and records its inputs along with derived context values: the single program input, database
 * settings for the input projects, and an IMS segment hierarchy flag. It offers an inputs filter
 * only when the input is a single source project. Equality adds the hierarchy flag to the
 * inherited check, so two analyses equal under the base rule but differing in that flag are
 * distinct.
 */
package com.ez.graphs.viewer.callgraph.programflow;

import com.ez.gdb.core.utils.ConnectionUtils;
import com.ez.graphs.MainframeGraphAnalysis;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.internal.analysis.AnalysisType;
import com.ez.internal.analysis.config.inputs.EZSourceProgram;
import com.ez.internal.analysis.config.inputs.EZSourceProjectInputType;
import com.ez.internal.id.EZEntityID;
import com.ez.mainframe.filters.InputsFilter;
import com.ez.workspace.analysis.AbstractAnalysis;
import com.ez.workspace.analysis.job.AbstractAnalysisJob;
import com.ez.workspace.model.EZWorkspace;
import com.ez.workspace.model.segments.AnalysisIDSegment;

import java.util.List;

public class ProgramFlowGraphAnalysis extends MainframeGraphAnalysis {
	public static final String COPYRIGHT = 
		"\n\nLicensed Materials - Property of Exemplar\n" + //$NON-NLS-1$
		"5737-B16\n© Copyright Exemplar Ltd. 2003, 2019.\n" + //$NON-NLS-1$
		"US Government Users Restricted Rights - Use, duplication or disclosure\n" + //$NON-NLS-1$
		"restricted by GSA ADP Schedule Contract with Exemplar Ltd.\n\n"; //$NON-NLS-1$

	static final String PROGRAM_INPUT_KEY="programInput";
	
	protected ProgramFlowGraphJob job=null;

	/**
	 * The job is looked up only while the cached field is null, but the analysis is rebound on
	 * every call, so a job fetched earlier still points at this instance.
	 */
	protected AbstractAnalysisJob getJob(EZEntityID id) {
		if(job==null) {
			EZWorkspace wk=EZWorkspace.getInstance();
			job=(ProgramFlowGraphJob)wk.getJob(id,ProgramFlowGraphJob.class);
		}
		job.setAnalysis(this);
		return job;
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	public void setInputs(List inputs) {
		super.setInputs(inputs);
		// The program is stored under PROGRAM_INPUT_KEY only when it is the sole input; with two
		// inputs, or one non-program input, no program context value is set.
		if(inputs.size()==1&&inputs.get(0) instanceof EZSourceProgram){
			EZSourceProgram inpt=(EZSourceProgram)inputs.get(0);
			if(inpt!=null)
				addContextValue(PROGRAM_INPUT_KEY, inpt);
		}
		// The database settings are derived from whatever input_project_names already holds in the
		// context, and the hierarchy flag is reset to false on every setInputs call.
		String prjName = (String)getContextValue("input_project_names");
        addContextValue ("env", ConnectionUtils.getODBSettings ( prjName));
		addContextValue("is_IMS_segments_hierarchy", false );
	}
	
	protected EZEntityID makeID() {
		EZEntityID id=new EZEntityID();
		AnalysisIDSegment sg=new AnalysisIDSegment(this);
		id.addSegment(sg);
		return id;
	}

	public String getLabelType() {
		return Messages.getString ( ProgramFlowGraphAnalysis.class, "properties.labelType");  //$NON-NLS-1$
	}
	
	protected AnalysisType getAnalysisType() {
		return AnalysisType.EZSOURCE_GDB_PROGRAM_FLOW_ANALYSIS;
	}
	
	protected InputsFilter  getInputsFilter() {
		InputsFilter filter=null;
		List inputs =getContextListValue("input_list");
		// A filter exists only for exactly one project input; an empty list, two projects or a
		// program input all give null.
		if(inputs.size()==1&&inputs.get(0) instanceof EZSourceProjectInputType) {
			filter= new ProgramFlowInputsFilter();
		}
		return filter;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean ret = super.equals(obj);
		if (ret) {
			AbstractAnalysis otherAnalysis = (AbstractAnalysis)obj;
			Boolean is_hierarchy = (Boolean) getContextValue("is_IMS_segments_hierarchy");
			// A missing flag counts as false on both sides, so an analysis without the flag equals
			// one whose flag is false.
			is_hierarchy = is_hierarchy == null ? false : is_hierarchy;
			
			Boolean other_is_hierarchy = (Boolean) otherAnalysis.getContextValue("is_IMS_segments_hierarchy");
			other_is_hierarchy = other_is_hierarchy == null ? false : other_is_hierarchy;
			
			if (!is_hierarchy.equals(other_is_hierarchy)) {
				ret = false;
			}
		}
		return ret;
	}
}
